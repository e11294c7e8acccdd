#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes (classes.jar and
   libs/*.jar) into target/classes (target/test-classes for the test ones), their res/ into
   target/aar-res, made readable by aapt1.
2. Compiles src/main/res with the AARs' res by Debian's aapt in two passes, pinning every resource
   that res/ defines to the id that src/main/java/net/pelvonia/oa/R.java gives it, and fails if one
   would get another id.
3. Writes the resources apk and com/android/tools/test_config.properties for Robolectric, and the
   library packages' R classes to target/generated-sources/r.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = sys.argv[1] if len(sys.argv) > 1 else os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
PACKAGE = 'net.pelvonia.oa'


def unpack_classes(aar, z, dest):
    os.makedirs(dest, exist_ok=True)
    for name in z.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            tmp = os.path.join(T, 'aar-jars', os.path.basename(aar) + '-' + os.path.basename(name))
            os.makedirs(os.path.dirname(tmp), exist_ok=True)
            with open(tmp, 'wb') as f:
                f.write(z.read(name))
            with zipfile.ZipFile(tmp) as j:
                for e in j.namelist():
                    if e.endswith('.class'):
                        j.extract(e, dest)


def fix_values(path, seen_attrs):
    """aapt1 reads no <id name=".."/> and rejects an attr format defined twice across libraries."""
    s = open(path, encoding='utf-8').read()
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)

    def attr(m):
        name = re.search(r'name="([^"]+)"', m.group(1)).group(1)
        if name.startswith('android:') or ('format=' not in m.group(1) and not m.group(2)):
            return m.group(0)
        if name in seen_attrs:
            return '<attr name="%s"/>' % name
        seen_attrs.add(name)
        return m.group(0)
    s = re.sub(r'<attr\s([^>]*?)(?:/>|>(.*?)</attr>)', attr, s, flags=re.S)
    open(path, 'w', encoding='utf-8').write(s)


def unpack_aars():
    res_dirs, packages, seen_attrs = [], [], set()
    for kind, dest in (('main', os.path.join(T, 'classes')), ('test', os.path.join(T, 'test-classes'))):
        for aar in sorted(glob.glob(os.path.join(T, 'aars', kind, '*.aar'))):
            with zipfile.ZipFile(aar) as z:
                unpack_classes(aar, z, dest)
                if kind != 'main':
                    continue
                m = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8'))
                if 'R.txt' in z.namelist() and z.read('R.txt').strip() and m.group(1) not in packages:
                    packages.append(m.group(1))
                names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
                if not names:
                    continue
                out = os.path.join(T, 'aar-res', os.path.basename(aar)[:-4])
                shutil.rmtree(out, ignore_errors=True)
                for n in names:
                    z.extract(n, out)
                res_dirs.append(os.path.join(out, 'res'))
    # apklibs: Java sources compiled with the app, res like an AAR's
    src = os.path.join(T, 'generated-sources', 'apklib')
    shutil.rmtree(src, ignore_errors=True)
    for lib in sorted(glob.glob(os.path.join(T, 'aars', 'apklib', '*.apklib'))):
        out = os.path.join(T, 'aar-res', os.path.basename(lib)[:-7])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(lib) as z:
            packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8')).group(1))
            for n in z.namelist():
                if n.startswith('res/') and not n.endswith('/'):
                    z.extract(n, out)
                elif n.startswith('src/') and n.endswith('.java'):
                    dest = os.path.join(src, n[4:])
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    code = z.read(n).decode('utf-8')
                    # ViewPagerIndicator's private helper would hide a newer LinearLayout method of the same name
                    code = code.replace('hasDividerBeforeChildAt(', 'vpiHasDividerBeforeChildAt(')
                    open(dest, 'w', encoding='utf-8').write(code)
        res_dirs.append(os.path.join(out, 'res'))
    # aapt reads the -S folders from the last one on: the first definition it meets stays
    for d in reversed(res_dirs):
        for v in sorted(glob.glob(os.path.join(d, 'values*', '*.xml'))):
            fix_values(v, seen_attrs)
    return res_dirs, packages


def r_java():
    """name -> id of every int constant in the project's R.java, by resource type."""
    pins, kind = {}, None
    for line in open(os.path.join(BASE, 'src/main/java/net/pelvonia/oa/R.java'), encoding='utf-8'):
        m = re.search(r'public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and kind != 'styleable':
            pins[(kind, m.group(1))] = int(m.group(2), 0)
    return pins


def symbols(path):
    out = {}
    for line in open(path, encoding='utf-8'):
        p = line.split()
        if len(p) == 4 and p[0] == 'int' and p[1] != 'styleable':
            out[(p[1], p[2])] = int(p[3], 0)
    return out


def aapt(res_dirs, packages, extra_args):
    cmd = ['aapt', 'package', '-f', '-M', MANIFEST, '-I', FRAMEWORK, '--auto-add-overlay',
           '--no-version-vectors']
    for d in res_dirs:
        cmd += ['-S', d]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    subprocess.run(cmd + extra_args, check=True)


def check_used(defined):
    """A name the built code reads from R that res/ does not define would silently take another
    resource's id (aapt fills free slots): fail, naming them."""
    excluded = set(re.findall(r'<exclude>([^<*]+)</exclude>', open(os.path.join(BASE, 'pom.xml')).read()))
    missing = set()
    for top in ('src/main/java', 'stubs/sdk'):
        for d, _, names in os.walk(os.path.join(BASE, top)):
            for n in names:
                path = os.path.join(d, n)
                if not n.endswith('.java') or os.path.relpath(path, os.path.join(BASE, top)) in excluded:
                    continue
                code = open(path, encoding='utf-8').read()
                if 'net.pelvonia.oa.R' in code or 'package net.pelvonia.oa;' in code:
                    missing |= set((t, n) for t, n in re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', code)
                                   if t != 'styleable' and (t, n) not in defined)
    if missing:
        sys.exit('resources the code reads that res/ does not define: ' + ', '.join('%s/%s' % m for m in sorted(missing)))


def main():
    res_dirs, packages = unpack_aars()
    res_dirs = [d for d in [os.path.join(BASE, 'src/main/res')] if os.path.isdir(d)] + res_dirs
    pass1 = os.path.join(T, 'aapt-pass1')
    os.makedirs(pass1, exist_ok=True)
    aapt(res_dirs, packages, ['-J', pass1, '--output-text-symbols', pass1, '-F', pass1 + '.apk'])
    defined = symbols(os.path.join(pass1, 'R.txt'))
    check_used(defined)
    # R.txt gives Java names (a.b as a_b); the pins need the resource names
    dump = subprocess.run(['aapt', 'dump', 'resources', pass1 + '.apk'], check=True,
                          capture_output=True, text=True).stdout
    real = {}
    for kind, name in re.findall(r'spec resource 0x\w+ [\w.]+:(\w+)/(\S+):', dump):
        real[(kind, name.replace('.', '_'))] = name
    pins = r_java()
    pinned = os.path.join(T, 'aapt-pins', 'values')
    os.makedirs(pinned, exist_ok=True)
    # aapt1 wants attr as the first type it numbers: every type is pinned, so none takes a free slot
    # before attr. A type with no pinned name here keeps R.java's type id, or takes a new one.
    public = {k: v for k, v in pins.items() if k in defined}
    type_ids = {kind: value >> 16 for (kind, name), value in pins.items()}
    next_type = max(type_ids.values()) + 1
    for kind in sorted(set(k for k, n in defined)):
        if any(k == kind for k, n in public):
            continue
        if kind not in type_ids:
            type_ids[kind], next_type = next_type, next_type + 1
        used = [v for (k, n), v in pins.items() if k == kind]
        name = min(n for k, n in defined if k == kind)
        public[(kind, name)] = max(used) + 1 if used else type_ids[kind] << 16
    with open(os.path.join(pinned, 'public.xml'), 'w') as f:
        f.write('<resources>\n')
        for (kind, name), value in sorted(public.items()):
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, real[(kind, name)], value))
        f.write('</resources>\n')
    with open(os.path.join(pinned, 'ids.xml'), 'w') as f:
        f.write('<resources>\n')
        for kind, name in sorted(defined):
            if kind == 'id':
                f.write('  <item type="id" name="%s"/>\n' % name)
        f.write('</resources>\n')
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, 'resources.apk')
    assets = os.path.join(BASE, 'src/main/assets')
    aapt(res_dirs + [os.path.dirname(pinned)], packages,
         ['-F', apk, '-J', gen, '-m', '--output-text-symbols', T] + (['-A', assets] if os.path.isdir(assets) else []))
    os.remove(os.path.join(gen, *PACKAGE.split('.'), 'R.java'))
    got = symbols(os.path.join(T, 'R.txt'))
    wrong = ['%s/%s' % k for k in got if k in pins and got[k] != pins[k]]
    if wrong:
        sys.exit('resources whose id differs from R.java: ' + ', '.join(sorted(wrong)))
    props = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (apk, MANIFEST, PACKAGE))


if __name__ == '__main__':
    main()
