#!/usr/bin/env python3
"""Android build steps for Maven, run by exec-maven-plugin in generate-sources from the project folder.
No Gradle, no Android SDK; needs python3 (stdlib only), javac, and Debian's aapt + android-framework-res.
 1. unzips every AAR that maven-dependency-plugin copied to target/aars into target/aar/<name>/
 2. puts each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path)
 3. filters AAR resources that Debian's aapt (aapt1 of Android 10, API 29) cannot take
 4. runs aapt over src/main/res plus every AAR's res/ -> target/resources.ap_, and R.java for the app and
    for every AAR package (--extra-packages); compiles the R classes into target/classes
 5. writes com/android/tools/test_config.properties (test class path) for Robolectric's binary resources"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
MANIFEST = 'src/main/AndroidManifest.xml'
APP_PKG = re.search(r'package="([^"]+)"', open(MANIFEST).read()).group(1)
# the package of the app's R class when it differs from the manifest package (Gradle's namespace vs applicationId):
# 1st argument, e.g. android_res.py com.example.app  -> aapt --custom-package, Robolectric android_custom_package
R_PKG = sys.argv[1] if len(sys.argv) > 1 else APP_PKG

# ---- 1+2: unzip AARs, merge their classes into target/classes
aars = sorted(glob.glob(f'{T}/aars/*.aar'))
services = {}
for f in aars:
    d = f'{T}/aar/' + os.path.basename(f)[:-4]
    if os.path.isdir(d) and os.path.getmtime(d) >= os.path.getmtime(f):
        continue  # already done by an earlier run without 'clean'
    shutil.rmtree(d, ignore_errors=True)
    zipfile.ZipFile(f).extractall(d)
    for jar in [d + '/classes.jar'] + sorted(glob.glob(d + '/libs/*.jar')):
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.endswith('/') or n.upper() == 'META-INF/MANIFEST.MF':
                    continue
                if n.startswith('META-INF/services/'):  # merged below instead of overwritten
                    services.setdefault(n, []).append(z.read(n).decode())
                    continue
                z.extract(n, f'{T}/classes')
for n, parts in services.items():
    p = f'{T}/classes/{n}'
    os.makedirs(os.path.dirname(p), exist_ok=True)
    old = open(p).read() if os.path.exists(p) else ''
    open(p, 'w').write(old + ''.join(x if x.endswith('\n') else x + '\n' for x in parts if x not in old))

# ---- 3: filter what aapt1 cannot take. Framework names that the API 29 framework-res does not make public
# (android:lStar of API 31, @android:color/system_* of API 31/34, ...) are dropped where they are used;
# <id name="x"/> becomes <item type="id" name="x"/>; aapt2-only <macro> elements are dropped. Each change is printed.
dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
PUBLIC = {(t, n) for t, n, fl in re.findall(r'spec resource 0x\w+ android:(\w+)/([\w.]+): flags=0x(\w+)', dump)
          if int(fl, 16) & 0x40000000}
REF = r'[@?]android:(?:(\w+)/)?([\w.]+)'  # @android:color/x, ?android:attr/x, ?android:x

def drop_unknown(pattern, text, path, t_group=None, n_group=1):
    def f(m):
        if ((t_group and m.group(t_group)) or 'attr', m.group(n_group)) in PUBLIC:
            return m.group(0)
        print(f'filtered {path}: {m.group(0).strip()[:100]}')
        return ''
    return re.sub(pattern, f, text)

def filter_res_file(path, values):
    s = open(path, encoding='utf-8').read()
    t = s
    if values:
        t = re.sub(r'\s*<macro\b.*?</macro>', '', t, flags=re.S)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = drop_unknown(r'\n?[ \t]*<attr name="android:([\w.]+)"[^>]*/>', t, path)
        t = drop_unknown(r'\n?[ \t]*<item name="android:([\w.]+)"[^>]*>[^<]*</item>', t, path)
        t = drop_unknown(r'\n?[ \t]*<(\w[\w-]*)\b[^>]*>\s*' + REF + r'\s*</\1>', t, path, t_group=2, n_group=3)
    else:  # layout, drawable, color, ... : drop unknown android: attributes and values
        t = drop_unknown(r'\s+android:(\w+)="[^"]*"', t, path)
        t = drop_unknown(r'\s+[\w:]+="' + REF + '"', t, path, t_group=1, n_group=2)
    if t != s:
        if values and ('<id name' in s or '<macro' in s):
            print(f'filtered {path}: <id name=..> -> <item type="id" ..> / <macro> dropped')
        open(path, 'w', encoding='utf-8').write(t)

res_dirs, pkgs = [], []
for d in sorted(glob.glob(f'{T}/aar/*')):
    pkg = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1)
    res, rtxt = d + '/res', d + '/R.txt'
    has_res = os.path.isdir(res) and any(os.scandir(res))
    if (has_res or (os.path.exists(rtxt) and os.path.getsize(rtxt) > 0)) and pkg not in (APP_PKG, R_PKG) and pkg not in pkgs:
        pkgs.append(pkg)  # library code reads <its package>.R: one R class per AAR package
    if has_res:
        res_dirs.append(res)
        for x in glob.glob(res + '/*/*.xml'):
            filter_res_file(x, os.path.basename(os.path.dirname(x)).startswith('values'))

# ---- 3b: aapt1 stops with "First type is not attr!" when type 0x01 holds anything but attr. When public.xml puts
# attr elsewhere (e.g. 0x02, as aapt2 does), every other type must get a type id too: one <public> line per type
# that public.xml leaves out, written to an overlay folder (aapt1 honours <public> there too).
def res_types(dirs):
    found = {}  # type -> first entry name
    for r in dirs:
        for sub in sorted(glob.glob(r + '/*')):
            base = os.path.basename(sub).split('-')[0]
            if base != 'values':
                for f in sorted(os.listdir(sub)):
                    found.setdefault(base, f.split('.')[0])
                    m = re.search(r'"@\+id/(\w+)"', open(sub + '/' + f, errors='ignore').read()) if f.endswith('.xml') else None
                    if m: found.setdefault('id', m.group(1))  # @+id/x in layouts, menus, ...
                continue
            for f in sorted(glob.glob(sub + '/*.xml')):
                for tag, attrs in re.findall(r'<([\w-]+)\b([^>]*)>', open(f, encoding='utf-8').read()):
                    name = re.search(r'\bname="([^"]+)"', attrs)
                    t = re.search(r'\btype="(\w+)"', attrs) if tag == 'item' else None
                    t = t.group(1) if t else {'string-array': 'array', 'integer-array': 'array', 'enum': 'id', 'flag': 'id'}.get(tag, tag)
                    if name and not name.group(1).startswith('android:') and t in (
                            'string', 'array', 'plurals', 'color', 'dimen', 'style', 'attr', 'bool', 'integer',
                            'fraction', 'drawable', 'id', 'layout', 'mipmap', 'raw', 'xml', 'anim', 'font'):
                        found.setdefault(t, name.group(1))
    return found
pinned = {}
for f in glob.glob('src/main/res/values*/*.xml'):
    for t, i in re.findall(r'<public\s+type="(\w+)"[^>]*\bid="0x7f([0-9a-fA-F]{2})', open(f, encoding='utf-8').read()):
        pinned[t] = int(i, 16)
pin_dir = f'{T}/res-typepins'
shutil.rmtree(pin_dir, ignore_errors=True)
if pinned and pinned.get('attr', 1) != 1:
    free = (i for i in range(2, 256) if i not in pinned.values())
    extra = [(t, n, next(free)) for t, n in sorted(res_types(['src/main/res'] + res_dirs).items()) if t not in pinned]
    if extra:
        os.makedirs(pin_dir + '/values')
        open(pin_dir + '/values/public_types.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
            + ''.join(f'  <public type="{t}" name="{n}" id="0x7f{i:02x}0000"/>\n' for t, n, i in extra) + '</resources>\n')
        print('type ids added for aapt1 (' + pin_dir + '): ' + ', '.join(f'{t}=0x{i:02x}' for t, n, i in extra))

# ---- 4: aapt (first -S wins over later ones; later ones are overlays, hence --auto-add-overlay)
gen = f'{T}/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK, '-S', 'src/main/res']
cmd += ['-S', pin_dir] if os.path.isdir(pin_dir) else []
cmd += [x for r in res_dirs for x in ('-S', r)]
cmd += ['--custom-package', R_PKG] if R_PKG != APP_PKG else []
cmd += ['--extra-packages', ':'.join(pkgs)] if pkgs else []
cmd += ['-J', gen, '-F', f'{T}/resources.ap_']
# assets: src/main/assets plus heic2any.min.js, taken from the npm package heic2any 0.0.4 (not committed)
ASSETS = f'{T}/assets'
shutil.rmtree(ASSETS, ignore_errors=True)
shutil.copytree('src/main/assets', ASSETS)
npm = f'{T}/npm/package/dist/heic2any.min.js'
if not os.path.exists(npm):
    os.makedirs(f'{T}/npm', exist_ok=True)
    tgz = subprocess.run(['npm', 'pack', 'heic2any@0.0.4', '--silent'], cwd=f'{T}/npm', capture_output=True, text=True,
                         check=True).stdout.split()[-1]
    subprocess.run(['tar', 'xzf', tgz], cwd=f'{T}/npm', check=True)
shutil.copy(npm, ASSETS)
cmd += ['-A', ASSETS]
open(f'{T}/aapt-command.txt', 'w').write(' '.join(cmd) + '\n')
if subprocess.run(cmd).returncode:
    sys.exit('aapt failed; the command is in target/aapt-command.txt')
srcs = glob.glob(gen + '/**/R.java', recursive=True)
app_r = f'{gen}/{R_PKG.replace(".", "/")}/R.java'
committed = [p for p in glob.glob(f'src/main/*/{R_PKG.replace(".", "/")}/R.java')]
if committed:  # the app keeps its own R.java: compile that one (with the app), and check its ids are the real ones
    def ids(path):
        out, cls = {}, None
        for line in open(path):
            m = re.search(r'static final class (\w+)', line)
            if m: cls = m.group(1)
            m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
            if m: out[(cls, m.group(1))] = int(m.group(2), 0)
        return out
    want, got = ids(committed[0]), ids(app_r)
    bad = [f'R.{c}.{n}: committed 0x{v:08x}, aapt 0x{got[(c, n)]:08x}' if (c, n) in got else f'R.{c}.{n}: no such resource'
           for (c, n), v in sorted(want.items()) if got.get((c, n)) != v]
    if bad:
        sys.exit('ids in ' + committed[0] + ' differ from the resources (add <public> lines to res/values/public.xml):\n  '
                 + '\n  '.join(bad))
    srcs.remove(app_r)
subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', f'{T}/classes'] + srcs, check=True)

# ---- 5: Robolectric (default binary resource mode) reads this from the test class path
base = os.getcwd()
assets = ASSETS
os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write(f'android_resource_apk={base}/{T}/resources.ap_\n'
            f'android_merged_manifest={base}/{MANIFEST}\n'
            f'android_merged_assets={base}/{assets}\n'
            f'android_custom_package={R_PKG}\n')
print(f'android_res: {len(aars)} AARs, {len(res_dirs)} res folders, R classes for {R_PKG} + {len(pkgs)} library packages')
