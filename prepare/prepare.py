#!/usr/bin/env python3
"""Prepares what the Maven build can't do itself (run from the project root, before mvn):

1. Fetches the Android libraries listed in prepare/pom.xml (once) and unpacks the AARs.
2. Merges their classes into prepare/out/android-libs.jar (a system-scope dependency of pom.xml).
3. Links the app's resources with the AARs' through Debian's aapt: R.java for the app and for each
   AAR package into prepare/out/gen, and the binary resources into prepare/out/resources.ap_ that
   Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'prepare', 'out')
LIBS = os.path.join(OUT, 'libs')
AARS = os.path.join(OUT, 'aar')
JAR = os.path.join(OUT, 'android-libs.jar')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# The old support libraries (brought by SlidingUpPanel and Calligraphy) clash with androidx's
# resources: their classes are used, their resources left out.
NO_RES = 'com.android.support.'


def run(cmd, **kw):
    print('+', ' '.join(cmd), flush=True)
    subprocess.run(cmd, check=True, **kw)


def fetch_and_merge():
    run(['mvn', '-q', '-f', os.path.join(ROOT, 'prepare', 'pom.xml'), 'dependency:copy-dependencies'])
    shutil.rmtree(AARS, ignore_errors=True)
    jars = []
    for name in sorted(os.listdir(LIBS)):
        path = os.path.join(LIBS, name)
        if name.endswith('.jar'):
            jars.append(path)
            continue
        dest = os.path.join(AARS, name[:-4])
        with zipfile.ZipFile(path) as z:
            z.extractall(dest)
        for root, _, files in os.walk(dest):
            jars += [os.path.join(root, f) for f in files if f.endswith('.jar')]
        fix_resources(dest)
    seen = set()
    with zipfile.ZipFile(JAR + '.tmp', 'w', zipfile.ZIP_DEFLATED) as merged:
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for entry in z.infolist():
                    n = entry.filename
                    if n in seen or n.endswith('/') or n.startswith('META-INF/') and not n.startswith('META-INF/services/'):
                        continue
                    seen.add(n)
                    merged.writestr(entry, z.read(n))
    os.replace(JAR + '.tmp', JAR)


def fix_resources(aar):
    """aapt is older than these AARs: three spellings it can't read are rewritten."""
    for root, _, files in os.walk(os.path.join(aar, 'res')):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'(<attr[^>]*?) format="[^"]*"([^>]*name="android:)', r'\1\2', new)
            new = re.sub(r'(<attr[^>]*name="android:[^"]*")([^>]*?) format="[^"]*"', r'\1\2', new)
            if os.path.basename(root).startswith('layout'):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def link_resources():
    gen = os.path.join(OUT, 'gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for name in sorted(os.listdir(AARS)):
        if name.startswith(NO_RES):
            continue
        aar = os.path.join(AARS, name)
        res = os.path.join(aar, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        manifest = open(os.path.join(aar, 'AndroidManifest.xml'), encoding='utf-8').read()
        res_dirs.append(res)
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-J', gen,
            '-F', os.path.join(OUT, 'resources.ap_')]
    run(cmd)


if __name__ == '__main__':
    if not os.path.exists(JAR) or os.path.getmtime(JAR) < os.path.getmtime(os.path.join(ROOT, 'prepare', 'pom.xml')):
        fetch_and_merge()
    link_resources()
