#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar and makes the R classes with Debian's aapt.

Classes of the app's AARs go to target/classes, those of test-only AARs to target/test-classes,
so that kotlinc, javac and surefire find them. Resources of the app's AARs are merged by aapt
with src/main/res into target/resources.ap_, which Robolectric loads.
Usage: python3 tools/prepare-android.py <project dir>
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
target = os.path.join(base, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        jar.extractall(dest)


def fix_values(path):
    # aapt v1 reads neither <id name=".."/> in values files nor core's android:lStar (API 31).
    text = open(path, encoding='utf-8').read()
    fixed = re.sub(r'<id name=', '<item type="id" name=', text)
    fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
    if fixed != text:
        open(path, 'w', encoding='utf-8').write(fixed)


main = sorted(glob.glob(os.path.join(target, 'aar', 'main', '*.aar')))
names = {os.path.basename(p) for p in main}
test = [p for p in sorted(glob.glob(os.path.join(target, 'aar', 'test', '*.aar')))
        if os.path.basename(p) not in names]

res_dirs, packages = [], []
shutil.rmtree(os.path.join(target, 'aar-res'), ignore_errors=True)
for aars, dest in ((main, 'classes'), (test, 'test-classes')):
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unpack_jar(z.read(entry), os.path.join(target, dest))
            res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if dest != 'classes' or not res:
                continue
            out = os.path.join(target, 'aar-res', name)
            z.extractall(out, res)
            for values in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
                fix_values(values)
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            res_dirs.append(os.path.join(out, 'res'))
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

gen = os.path.join(target, 'generated-sources', 'r')
os.makedirs(gen, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(base, 'src', 'main', 'res')]
for res in res_dirs:
    command += ['-S', res]
command += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen,
            '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)
