#!/usr/bin/env python3
"""Android part of the Maven build (exec-maven-plugin, generate-sources), no Android SDK:
1. unpack target/aar/*.aar (dependency:copy-dependencies): classes.jar + libs/*.jar into target/classes,
   res/ into target/libres/ with the rewrites Debian's aapt 1 needs;
2. a second "android" package with the API 31+ framework names that framework-res.apk (API 29) lacks,
   read from the android-all jar (argv[1]);
3. aapt link of src/main/res + library res into target/resources.ap_ (R in target/gen, not compiled);
4. fail if an id of the committed R.java differs from aapt's;
5. one full R plus a tiny R per library package (classes extending it), compiled into target/classes;
6. Robolectric's com/android/tools/test_config.properties in target/test-classes."""
import glob, os, re, shutil, subprocess, sys, zipfile

FW = '/usr/share/android-framework-res/framework-res.apk'
T = os.path.abspath('target')
MANIFEST = os.path.abspath('src/main/AndroidManifest.xml')
APP_R = 'src/main/java/com/quatato/docscan/R.java'


def run(*cmd, **kw):
    subprocess.run(cmd, check=True, **kw)


def read(path):
    return open(path, encoding='utf-8').read() if os.path.exists(path) else ''


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def unpack():
    """Classes and res of every AAR; returns (res dirs, library packages)."""
    libres, pkgs = [], set()
    shutil.rmtree(T + '/libres', ignore_errors=True)
    for aar in sorted(glob.glob(T + '/aar/*.aar')):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            pkgs.add(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
            for n in z.namelist():
                if n == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', n):
                    with zipfile.ZipFile(z.open(n)) as j:
                        j.extractall(T + '/classes', [m for m in j.namelist() if not m.endswith('module-info.class')])
                elif n.startswith('res/') and not n.endswith('/'):
                    z.extract(n, T + '/libres/' + name)
        if os.path.isdir(T + '/libres/' + name + '/res'):
            libres.append(T + '/libres/' + name + '/res')
    rewrite(libres)
    return libres, pkgs


def rewrite(dirs):
    """Library res in the forms aapt 1 takes (never the app's own res)."""
    files = [f for d in dirs for f in glob.glob(d + '/*/*.xml')]
    text = {f: read(f) for f in files}
    macro = {}
    for s in text.values():
        macro.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s))
    expand = lambda s: re.sub(r'@macro/(\w+)', lambda m: expand(macro[m.group(1)]), s)
    for f, s in text.items():
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        s = expand(s)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
            s = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, s, flags=re.S)
        else:
            s = s.replace('="@id/', '="@+id/')
        if s != text[f]:
            write(f, s)


def styleable(m):
    """Inside a styleable: no format= on android: attrs, each attr once."""
    seen = set()

    def attr(a):
        name = re.search(r' name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        return re.sub(r'\s*format="[^"]*"', '', a.group(0)) if name.startswith('android:') else a.group(0)
    return re.sub(r'<attr\b[^>]*/>|<attr\b[^>]*>.*?</attr>', attr, m.group(0), flags=re.S)


VALUE = {'attr': '<attr name="%s"/>', 'id': '<item type="id" name="%s"/>', 'style': '<style name="%s"/>',
         'color': '<color name="%s">#0000</color>', 'dimen': '<dimen name="%s">0dp</dimen>',
         'string': '<string name="%s"></string>', 'integer': '<integer name="%s">0</integer>',
         'bool': '<bool name="%s">false</bool>', 'drawable': '<drawable name="%s">#0000</drawable>'}


def framework31(android_all):
    """framework names of API 31+ (lStar, system_* colors, ...) as a second package "android"."""
    apk = T + '/fw31/fw31.apk'
    if os.path.exists(apk):
        return apk
    have = set(re.findall(r'spec resource 0x\w+ android:(\w+/\S+):',
                          subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout))
    out = subprocess.run(['java', '-cp', android_all, os.path.dirname(__file__) + '/FwNames.java'],
                         capture_output=True, text=True, check=True).stdout
    values, public = [], []
    for line in out.splitlines():
        typ, name, rid = line.split()
        if typ == 'style':
            name = name.replace('_', '.')
        # left out: 4 flagged attrs in a type of their own (0x01b7....), aapt takes one type code a type
        if typ in VALUE and typ + '/' + name not in have and int(rid) >> 16 & 0xff < 0x80:
            values.append(VALUE[typ] % name)
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (typ, name, int(rid)))
    write(T + '/fw31/res/values/values.xml', '<resources>\n%s\n</resources>\n' % '\n'.join(values))
    write(T + '/fw31/res/values/public.xml', '<resources>\n%s\n</resources>\n' % '\n'.join(public))
    write(T + '/fw31/AndroidManifest.xml', '<manifest package="android"/>\n')
    run('aapt', 'package', '-f', '-x', '-M', T + '/fw31/AndroidManifest.xml', '-S', T + '/fw31/res', '-F', apk)
    return apk


def ids(java):
    """{'layout.activity_main': 2131427360, ...} of an R.java (ints only)."""
    out, cls = {}, None
    for line in java.splitlines():
        m = re.search(r'class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m:
            out[cls + '.' + m.group(1)] = int(m.group(2), 0)
    return out


def main():
    stamp = T + '/classes/.aars'  # unpacked once per clean target/classes
    if os.path.exists(stamp):
        libres = sorted(glob.glob(T + '/libres/*/res'))
        pkgs = set(read(stamp).split())
    else:
        libres, pkgs = unpack()
        write(stamp, '\n'.join(sorted(pkgs)))
    fw31 = framework31(sys.argv[1])

    gen = T + '/gen'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', 'src/main/res']
    for d in libres:
        cmd += ['-S', d]
    cmd += ['-I', FW, '-I', fw31, '-J', gen, '-F', T + '/resources.ap_']
    p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    write(T + '/aapt.log', p.stdout)  # thousands of harmless "ResourceType" / "Package not found" lines
    if p.returncode:
        sys.exit('aapt failed:\n' + '\n'.join(l for l in p.stdout.splitlines()
                                              if 'ResourceType' not in l and 'Package not found' not in l))

    full = read(gen + '/com/quatato/docscan/R.java')
    got = ids(full)
    bad = ['%s: R.java %d, aapt %s' % (k, v, got.get(k)) for k, v in ids(read(APP_R)).items()
           if got.get(k) != v]
    if bad:
        sys.exit('R.java ids differ from aapt (pin them in res/values/public.xml):\n' + '\n'.join(bad))

    # R for library code: the full R once (package rlib), and per library package an R whose classes extend it
    src, rlib = T + '/rlib', full.replace('package com.quatato.docscan;', 'package rlib;').replace(
        'public static final class', 'public static class')
    if not os.path.exists(T + '/classes/rlib/R.class') or read(src + '/rlib/R.java') != rlib:
        shutil.rmtree(src, ignore_errors=True)
        write(src + '/rlib/R.java', rlib)
        inner = re.findall(r'public static final class (\w+)', full)
        for p in pkgs - {'com.quatato.docscan'}:
            write(src + '/' + p.replace('.', '/') + '/R.java', 'package %s;\npublic final class R {\n%s}\n' % (
                p, ''.join('    public static final class %s extends rlib.R.%s {}\n' % (c, c) for c in inner)))
        run('javac', '-nowarn', '-d', T + '/classes', *glob.glob(src + '/**/R.java', recursive=True))

    write(T + '/test-classes/com/android/tools/test_config.properties',
          'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quatato.docscan\n'
          % (MANIFEST, T + '/resources.ap_'))


main()
