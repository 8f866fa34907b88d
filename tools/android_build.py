#!/usr/bin/env python3
"""The Android build steps Maven lacks, run by the pom at generate-sources.

Unpacks the AARs (classes onto target/classes), adjusts their resources for Debian's aapt v1,
links them with the app's into the resource APK Robolectric loads, merges the manifests, writes
an R class per library package with the final ids, and the test_config.properties Robolectric
reads. The app's own R.java (src/main/java) stays; its ids are pinned by res/values/public.xml
and checked here against what aapt gave.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP = 'org.velvevex.app'
L_STAR = '0x01010647'  # android.R.attr.lStar (API 31), unknown to the API 29 framework aapt links
ANDROID = '{http://schemas.android.com/apk/res/android}'


def sh(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(' '.join(cmd[:3]) + ' failed:\n' + r.stdout[-4000:] + r.stderr[-6000:])
    return r.stdout


def unpack(aars):
    """Each AAR to target/aar/NAME; its classes.jar and libs/*.jar onto target/classes."""
    classes = os.path.join(T, 'classes')
    out = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        d = os.path.join(T, 'aar', name)
        if not os.path.isdir(d):
            zipfile.ZipFile(aar).extractall(d)
            for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        out.append(d)
    return out


def dropped(folder):
    """Translations and -v30+ folders are left out: aapt v1 links against API 29."""
    parts = folder.split('-')[1:]
    if any(re.fullmatch(r'v(\d+)', p) and int(p[1:]) >= 30 for p in parts):
        return True
    return any(re.fullmatch(r'[a-z]{2,3}|r[A-Z]{2}|b\+.*', p) for p in parts)


def fix_values(text):
    text = re.sub(r'<id name=', '<item type="id" name=', text)
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>\s*', '', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="fraction" name="\1">\2</item>', text)

    def styleable(m):
        seen, keep = set(), []
        for attr in re.findall(r'<attr[^>]*?(?:/>|>.*?</attr>)', m.group(2), re.S):
            name = re.search(r'name="([^"]*)"', attr).group(1)
            if name in seen or name == 'android:lStar':
                continue
            seen.add(name)
            if name.startswith('android:'):
                attr = re.sub(r'\s+format="[^"]*"', '', attr)
            keep.append(attr)
        return m.group(1) + '\n'.join(keep) + '</declare-styleable>'
    return re.sub(r'(<declare-styleable[^>]*[^/]>)(.*?)</declare-styleable>', styleable, text, flags=re.S)


def adjust(src, dst, macros, base_names):
    """Copies one res folder with the aapt v1 adjustments; returns names only -v30+ folders hold."""
    late = {}
    for folder in sorted(os.listdir(src)):
        files = glob.glob(os.path.join(src, folder, '*'))
        kind = folder.split('-')[0]
        if dropped(folder):
            if re.search(r'-v3\d', folder):
                for f in files:
                    if kind == 'values':
                        for e in ET.parse(f).getroot():
                            late[(e.get('type') if e.tag == 'item' else e.tag, e.get('name'))] = 1
                    else:
                        late[(kind, os.path.splitext(os.path.basename(f))[0])] = 1
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in files:
            if not f.endswith('.xml'):
                shutil.copy(f, os.path.join(dst, folder))
                continue
            text = re.sub(r'@(?:macro|dimen)/\w+', lambda m: macros.get(m.group(0), m.group(0)), open(f, encoding='utf-8').read())
            if kind == 'values':
                text = fix_values(text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            open(os.path.join(dst, folder, os.path.basename(f)), 'w', encoding='utf-8').write(text)
    return {k for k in late if k[1] not in base_names}


def res_names(res_dirs):
    names = set()
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, '*', '*')):
            folder = os.path.basename(os.path.dirname(f))
            if dropped(folder):
                continue
            if folder.startswith('values'):
                names.update(re.findall(r'<\w+ name="([^"]*)"', open(f, encoding='utf-8').read()))
            else:
                names.add(os.path.splitext(os.path.basename(f))[0])
    return names


def merge_manifests(app_manifest, libs):
    """Library components, meta-data and permissions go into the app's manifest, as Android's build
    does; a component two libraries declare (androidx.startup's provider, Firebase's discovery
    service) gets the meta-data of both."""
    ET.register_namespace('android', ANDROID[1:-1])
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    root = ET.parse(app_manifest).getroot()
    app = root.find('application')
    named = {(e.tag, e.get(ANDROID + 'name')): e for e in list(root) + list(app)}
    for lib in libs:
        m = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(m):
            continue
        lroot = ET.fromstring(open(m, encoding='utf-8').read().replace('${applicationId}', APP))
        lapp = lroot.find('application')
        for parent, elements in ((root, lroot.findall('uses-permission')), (app, [] if lapp is None else list(lapp))):
            for e in elements:
                key = (e.tag, e.get(ANDROID + 'name'))
                if key not in named:
                    named[key] = e
                    parent.insert(len(parent) if parent is app else list(root).index(app), e)
                else:
                    have = {c.get(ANDROID + 'name') for c in named[key]}
                    named[key].extend(c for c in e if c.get(ANDROID + 'name') not in have)
    return ET.tostring(root, encoding='unicode')


def read_r_txt(path):
    """R.txt lines: 'int type name 0x..' and 'int[] styleable Name { 0x.., .. }'."""
    entries = []
    for line in open(path, encoding='utf-8'):
        p = line.split(None, 3)
        if len(p) == 4:
            entries.append((p[0], p[1], p[2], p[3].strip()))
    return entries


def write_library_r(final, lib, package, out_dir):
    values = {(k, t, n): v for k, t, n, v in final}
    body = {}
    for kind, t, n in sorted(set((k, t, n) for k, t, n, v in lib)):
        if (kind, t, n) in values:
            body.setdefault(t, []).append('public static %s %s = %s;' % (kind, n, values[(kind, t, n)].replace('{ ', '{').replace(' }', '}').strip() or '{}'))
    d = os.path.join(out_dir, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('package %s;\npublic final class R {\n' % package)
        for t, lines in body.items():
            f.write('public static final class %s {\n%s\n}\n' % (t, '\n'.join(lines)))
        f.write('}\n')


def add_l_star(final):
    """Puts android:lStar back into ColorStateListItem, sorted as aapt sorts, with its index."""
    out, idx = [], {}
    for k, t, n, v in final:
        if k == 'int[]' and n == 'ColorStateListItem':
            vals = sorted([x.strip() for x in v.strip('{} ').split(',') if x.strip()] + [L_STAR], key=lambda x: int(x, 16))
            names = {}
            for kk, tt, nn, vv in final:
                if kk == 'int' and tt == 'styleable' and nn.startswith('ColorStateListItem_'):
                    names[nn] = [x.strip() for x in v.strip('{} ').split(',') if x.strip()][int(vv)]
            names['ColorStateListItem_android_lStar'] = L_STAR
            idx = {nn: str(vals.index(a)) for nn, a in names.items()}
            out.append((k, t, n, '{ ' + ', '.join(vals) + ' }'))
        elif k == 'int' and t == 'styleable' and n in idx:
            continue
        else:
            out.append((k, t, n, v))
    return out + [('int', 'styleable', n, i) for n, i in idx.items()]


def check_app_r(final):
    """Every id in the app's R.java must be the one aapt assigned."""
    ids = {(t, n): int(v, 16) for k, t, n, v in final if k == 'int'}
    src = open(os.path.join(ROOT, 'src/main/java/org/velvevex/app/R.java'), encoding='utf-8').read()
    bad = []
    for t, block in re.findall(r'static final class (\w+) \{(.*?)\n    \}', src, re.S):
        for n, v in re.findall(r'int (\w+) = (\d+);', block):
            if ids.get((t, n)) != int(v):
                bad.append('%s.%s %s != %s' % (t, n, v, ids.get((t, n))))
    if bad:
        sys.exit('R.java ids differ from aapt:\n' + '\n'.join(bad))


def main():
    aars = [a for a in open(os.path.join(T, 'aars.txt')).read().strip().split(os.pathsep) if a]
    libs = unpack(aars)
    with_res = [l for l in libs if os.path.isdir(os.path.join(l, 'res')) and os.listdir(os.path.join(l, 'res'))]
    macros = {}
    for l in with_res:
        for f in glob.glob(os.path.join(l, 'res', 'values', '*.xml')):
            text = open(f, encoding='utf-8').read()
            macros.update(('@macro/' + n, v) for n, v in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', text))
            macros.update(('@dimen/' + n, '@fraction/' + n) for n in re.findall(r'<dimen name="([^"]*)">[^<]*%<', text))
    app_res = os.path.join(ROOT, 'src/main/res')
    base_names = res_names([app_res] + [os.path.join(l, 'res') for l in with_res])
    res_root = os.path.join(T, 'res')
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, late = [], set()
    for l in with_res:
        dst = os.path.join(res_root, os.path.basename(l))
        late |= adjust(os.path.join(l, 'res'), dst, macros, base_names)
        res_dirs.append(dst)
    if late:  # base entries for what only -v30+ folders define
        d = os.path.join(res_root, 'late', 'values')
        os.makedirs(d)
        items = ''.join('<item type="%s" name="%s">%s</item>\n' % (t, n, '#00000000' if t in ('color', 'drawable') else '@null')
                        for t, n in sorted(late))
        open(os.path.join(d, 'late.xml'), 'w').write('<resources>\n%s</resources>\n' % items)
        res_dirs.append(os.path.join(res_root, 'late'))

    manifest = os.path.join(T, 'AndroidManifest.xml')
    merged = merge_manifests(os.path.join(ROOT, 'src/main/AndroidManifest.xml'), libs)
    open(manifest, 'w', encoding='utf-8').write(merged)
    # The API 29 framework aapt links against names no microphone/camera service type (API 30);
    # Robolectric reads the merged manifest above, which keeps it.
    os.makedirs(os.path.join(T, 'aapt'), exist_ok=True)
    linked = os.path.join(T, 'aapt', 'AndroidManifest.xml')
    open(linked, 'w', encoding='utf-8').write(re.sub(r'\s+android:foregroundServiceType="[^"]*"', '', merged))

    symbols = os.path.join(T, 'symbols')
    os.makedirs(symbols, exist_ok=True)
    apk = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', linked,
           '-I', FRAMEWORK, '-F', apk, '--output-text-symbols', symbols, '-J', symbols, '-S', app_res]
    for d in res_dirs:
        cmd += ['-S', d]
    sh(*cmd)
    final = add_l_star(read_r_txt(os.path.join(symbols, 'R.txt')))
    check_app_r(final)

    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    packages = {}
    for l in libs:
        r_txt = os.path.join(l, 'R.txt')
        m = os.path.join(l, 'AndroidManifest.xml')
        if os.path.exists(r_txt) and os.path.exists(m):
            package = re.search(r'package="([^"]*)"', open(m, encoding='utf-8').read()).group(1)
            packages.setdefault(package, []).extend(read_r_txt(r_txt))
    for package, lib in packages.items():
        if package != APP:
            write_library_r(final, lib, package, gen)

    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    open(os.path.join(cfg, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (manifest, apk, APP))


if __name__ == '__main__':
    main()
