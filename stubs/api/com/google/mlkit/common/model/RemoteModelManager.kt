// Stand-in (stubs/) for ML Kit common's com.google.mlkit.common.model (RemoteModel, RemoteModelManager,
// DownloadConditions): keeps, for this process, which models count as downloaded. English, which ML Kit
// ships built in, is there from the start.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel

abstract class RemoteModel

class DownloadConditions private constructor() {
    class Builder { fun build() = DownloadConditions() }
}

class RemoteModelManager private constructor() {
    private val got = mutableSetOf<RemoteModel>(TranslateRemoteModel.Builder("en").build())

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> {
        synchronized(got) { got += model }
        return Tasks.forResult(null)
    }

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(synchronized(got) { model in got })

    fun <T : RemoteModel> getDownloadedModels(type: Class<T>): Task<Set<T>> =
        Tasks.forResult(synchronized(got) { got.filterIsInstance(type).toSet() })

    fun deleteDownloadedModel(model: RemoteModel): Task<Void> {
        synchronized(got) { got -= model }
        return Tasks.forResult(null)
    }

    companion object {
        private val manager = RemoteModelManager()
        fun getInstance() = manager
    }
}
