"""Android steps of the Maven build: AAR libraries, merged manifest and resources.

Run by Maven (generate-sources) as `python3 build/android.py <target dir>`, after the dependency
plugin has listed the AAR files in target/aar-compile.txt and target/aar-test.txt. It
 - installs Debian's aapt, android-framework-res and unzip when they are missing;
 - unpacks each AAR; its classes.jar and libs/*.jar go into target/classes (test-only AARs into
   target/test-classes), since javac cannot read an AAR; the support library names in a pre-AndroidX
   library are rewritten to AndroidX's, as Gradle's Jetifier does;
 - rewrites the few library resources that aapt v1 rejects;
 - merges the library manifests into src/main/AndroidManifest.xml (target/AndroidManifest.xml);
 - runs aapt: R classes for the app and every library whose code reads its R, and
   target/resources.ap_, which Robolectric loads.
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
# Jetifier's AndroidX names of the support library classes that zxing-android-embedded 3.5.0 uses.
SUPPORT_TO_ANDROIDX = {
    b"android/support/v4/app/Fragment": b"androidx/fragment/app/Fragment",
    b"android/support/v4/app/FragmentActivity": b"androidx/fragment/app/FragmentActivity",
    b"android/support/v4/app/ActivityCompat": b"androidx/core/app/ActivityCompat",
    b"android/support/v4/content/ContextCompat": b"androidx/core/content/ContextCompat",
    b"android/support/annotation/NonNull": b"androidx/annotation/NonNull",
}
# Bytes after the tag of each constant pool entry other than Utf8 (1), by tag.
CONSTANT_SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4,
                  19: 2, 20: 2}


def ensure_tools():
    if shutil.which("aapt") and shutil.which("unzip") and os.path.exists(FRAMEWORK):
        return
    print("android.py: installing aapt, android-framework-res and unzip", flush=True)
    subprocess.run(["apt-get", "update", "-q"], check=True, stdout=subprocess.DEVNULL)
    subprocess.run(["apt-get", "install", "-y", "-q", "aapt", "android-framework-res", "unzip"],
                   check=True, stdout=subprocess.DEVNULL, env=dict(os.environ, DEBIAN_FRONTEND="noninteractive"))


def aar_list(name):
    path = os.path.join(TARGET, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unpack(aar):
    """Unpacks an AAR once into target/aar/<file name> and returns that folder."""
    folder = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    if not os.path.exists(os.path.join(folder, ".done")):
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        fix_resources(os.path.join(folder, "res"))
        open(os.path.join(folder, ".done"), "w").close()
    return folder


def extract_classes(folder, classes_dir):
    jars = [os.path.join(folder, "classes.jar")]
    libs = os.path.join(folder, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                names = [n for n in z.namelist() if not n.startswith("META-INF/")]
                z.extractall(classes_dir, names)
                for name in names:
                    if name.endswith(".class") and b"android/support/" in z.read(name):
                        with open(os.path.join(classes_dir, name), "wb") as out:
                            out.write(jetify(z.read(name)))


def jetify(data):
    """Renames support library classes in a class file's constant pool; entries are read by index."""
    out = bytearray(data[:10])
    count = int.from_bytes(data[8:10], "big")
    pos, index = 10, 1
    while index < count:
        tag = data[pos]
        if tag == 1:
            end = pos + 3 + int.from_bytes(data[pos + 1:pos + 3], "big")
            text = re.sub(rb"android/support/[\w/]+", lambda m: SUPPORT_TO_ANDROIDX.get(m.group(0), m.group(0)),
                          data[pos + 3:end])
            out += b"\x01" + len(text).to_bytes(2, "big") + text
        else:
            end = pos + 1 + CONSTANT_SIZES[tag]
            out += data[pos:end]
        pos = end
        index += 2 if tag in (5, 6) else 1
    return bytes(out + data[pos:])


def fix_resources(res):
    """Rewrites what aapt v1 rejects in library resources."""
    if not os.path.isdir(res):
        return
    for sub in os.listdir(res):
        for name in os.listdir(os.path.join(res, sub)):
            path = os.path.join(res, sub, name)
            if not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            fixed = text
            if sub.startswith("values"):
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
                fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
                fixed = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', fixed)
            else:
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def merge_manifests(folders):
    ET.register_namespace("android", ANDROID)
    ET.register_namespace("tools", TOOLS)
    tree = ET.parse(os.path.join(BASE, "src/main/AndroidManifest.xml"))
    root = tree.getroot()
    package = root.get("package")
    app = root.find("application")
    permissions = {e.get("{%s}name" % ANDROID) for e in root.findall("uses-permission")}
    components = {e.get("{%s}name" % ANDROID) for e in app}
    for folder in folders:
        path = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        text = open(path, encoding="utf-8").read().replace("${applicationId}", package)
        lib = ET.fromstring(text)
        for perm in lib.findall("uses-permission"):
            name = perm.get("{%s}name" % ANDROID)
            if name not in permissions and perm.get("{%s}node" % TOOLS) != "remove":
                permissions.add(name)
                root.insert(0, perm)
        lib_app = lib.find("application")
        for child in (lib_app if lib_app is not None else []):
            name = child.get("{%s}name" % ANDROID)
            if child.get("{%s}node" % TOOLS) == "remove" or name in components:
                continue
            if name and name.startswith("."):
                child.set("{%s}name" % ANDROID, lib.get("package") + name)
            components.add(name)
            app.append(child)
    merged = os.path.join(TARGET, "AndroidManifest.xml")
    tree.write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def library_packages(folders):
    """Library packages whose code reads their own R class."""
    packages = []
    for folder in folders:
        manifest = os.path.join(folder, "AndroidManifest.xml")
        jar = os.path.join(folder, "classes.jar")
        if not os.path.exists(manifest) or not os.path.exists(jar):
            continue
        package = ET.parse(manifest).getroot().get("package")
        needle = (package.replace(".", "/") + "/R$").encode()
        with zipfile.ZipFile(jar) as z:
            if any(needle in z.read(n) for n in z.namelist() if n.endswith(".class")):
                packages.append(package)
    return packages


def main():
    ensure_tools()
    compile_aars = aar_list("aar-compile.txt")
    test_aars = [a for a in aar_list("aar-test.txt") if a not in compile_aars]
    folders = [unpack(a) for a in compile_aars]
    for folder in folders:
        extract_classes(folder, os.path.join(TARGET, "classes"))
    for aar in test_aars:
        extract_classes(unpack(aar), os.path.join(TARGET, "test-classes"))

    merged = merge_manifests(folders)
    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged, "-I", FRAMEWORK,
               "-S", os.path.join(BASE, "src/main/res")]
    for folder in folders:
        if os.path.isdir(os.path.join(folder, "res")):
            command += ["-S", os.path.join(folder, "res")]
    command += ["-J", generated, "--extra-packages", ":".join(library_packages(folders)),
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    main()
