/*
 * Each mode records whether the app must lock: five unlocked, six locked; Gate.locked reads it.
 */
package com.quatato.xylic

enum class LicMode(val locked: Boolean) {
    Pending(false), Trial(false), Gift(false), Full(false), Plan(false),
    Expired(true), Suspended(true), Revoked(true), OfflineTooLong(true), NeedOnline(true),
    PlanExpired(true),
}
