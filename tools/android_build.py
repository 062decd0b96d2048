#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources): puts the AARs' classes on the class
paths, links src/main/res with the AARs' resources by Debian's aapt against framework-res.apk,
pins the ids of the committed R.java files, generates the libraries' R classes and tells
Robolectric where the linked resources are.

usage: android_build.py FRAMEWORK_RES_APK   (run from the project root)
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = sys.argv[1]
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_R = os.path.join(ROOT, "src/main/java/ru/mirelia/tv/R.java")
PINNED_R = [APP_R, os.path.join(ROOT, "src/main/java/coil/base/R.java")]
GEN = os.path.join(T, "generated-sources/aapt")
ID_SHORTHAND = re.compile(r"<id\s+name=(\"[^\"]+\")\s*/>")


def aars(folder):
    d = os.path.join(T, "aar", folder)
    return {f: os.path.join(d, f) for f in sorted(os.listdir(d)) if f.endswith(".aar")} if os.path.isdir(d) else {}


def unpack_classes(aar, dest):
    """classes.jar and libs/*.jar of one AAR, unzipped into a class folder."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(T, "aar", "jars", os.path.basename(aar) + "-" + os.path.basename(name))
                with open(jar, "wb") as out:
                    out.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith((".class", ".kotlin_module")):
                            j.extract(entry, dest)


def unpack_res(aar):
    """The AAR's res/ (with aapt1's id shorthand rewritten) and its package, or None."""
    out = os.path.join(T, "aar", "res", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    package, found = None, False
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "AndroidManifest.xml":
                package = re.search(r'package="([^"]+)"', z.read(name).decode()).group(1)
            elif name.startswith("res/") and not name.endswith("/"):
                found = True
                path = os.path.join(out, name[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(name)
                if name.endswith(".xml") and "/values" in name:
                    data = ID_SHORTHAND.sub(r'<item type="id" name=\1/>', data.decode()).encode()
                with open(path, "wb") as fh:
                    fh.write(data)
    return (out, package) if found and package else None


def read_r(path):
    """{(type, name): value} of an R.java; style names keep R's underscores."""
    values, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            values[(kind, m.group(1))] = int(m.group(2), 16)
    return values


def link(res_dirs, packages, symbols):
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(symbols, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", GEN, "-F", os.path.join(T, "classes", "resources.ap_"),
           "--output-text-symbols", symbols, "--extra-packages", ":".join(packages)]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)


def main():
    os.makedirs(os.path.join(T, "aar", "jars"), exist_ok=True)
    main_aars, all_aars = aars("main"), aars("all")
    stamp = os.path.join(T, "aar", "unpacked")
    if not os.path.exists(stamp):
        for f, p in main_aars.items():
            unpack_classes(p, os.path.join(T, "classes"))
        for f, p in all_aars.items():
            if f not in main_aars:
                unpack_classes(p, os.path.join(T, "test-classes"))
        open(stamp, "w").close()

    lib_res, packages = [], []
    for p in main_aars.values():
        r = unpack_res(p)
        if r and r[1] != "coil.base":
            lib_res.append(r[0])
            packages.append(r[1])

    pinned = {}
    for path in PINNED_R:
        pinned.update(read_r(path))
    app_res = os.path.join(T, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src/main/res"), app_res)
    values = os.path.join(app_res, "values")
    os.makedirs(values, exist_ok=True)
    ids = "".join('  <item type="id" name="%s"/>\n' % n for (k, n) in sorted(pinned) if k == "id")
    with open(os.path.join(values, "pinned_ids.xml"), "w") as fh:
        fh.write("<resources>\n%s</resources>\n" % ids)

    # first link: which of the pinned names the resources define
    symbols = os.path.join(T, "aapt")
    link([app_res] + lib_res, packages, symbols)
    defined = set()
    for line in open(os.path.join(symbols, "R.txt")):
        parts = line.split()
        if len(parts) >= 4 and parts[0] == "int":
            defined.add((parts[1], parts[2]))
    entries = "".join('  <public type="%s" name="%s" id="0x%08x"/>\n' % (k, n.replace("_", ".") if k == "style" else n, v)
                      for (k, v), n in sorted(((k, v), n) for (k, n), v in pinned.items()) if (k, n) in defined)
    with open(os.path.join(values, "public.xml"), "w") as fh:
        fh.write("<resources>\n%s</resources>\n" % entries)

    # second link, pinned
    link([app_res] + lib_res, packages, symbols)
    generated = read_r(os.path.join(GEN, "ru/mirelia/tv/R.java"))
    wrong = ["R.%s.%s: R.java 0x%08x, aapt 0x%08x" % (k, n, pinned[(k, n)], v)
             for (k, n), v in sorted(generated.items()) if (k, n) in pinned and pinned[(k, n)] != v]
    if wrong:
        sys.exit("aapt gives other values than the committed R.java:\n" + "\n".join(wrong))
    shutil.rmtree(os.path.join(GEN, "ru"))

    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as fh:
        fh.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ru.mirelia.tv\n"
                 % (os.path.join(T, "classes", "resources.ap_"), MANIFEST))


if __name__ == "__main__":
    main()
