"""Makes the AARs' res (written for aapt2) readable by aapt 1: each attr is defined once (a later
definition becomes a plain reference), the framework's attrs get no format, <id> becomes
<item type="id">, an @id that a layout names before defining it is made with @+id, and a fraction dimen is
written as an item, and what is newer than this aapt's framework (API 29) is taken out: android:lStar
and the folders for API 30 and later."""
import glob, re, shutil, sys
import xml.etree.ElementTree as ET

LSTAR = re.compile(r'\s*android:lStar="[^"]*"')
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
defined = set()


def strip(attr):
    for key in list(attr.attrib):
        if key != 'name':
            del attr.attrib[key]
    for child in list(attr):
        attr.remove(child)


def defines(attr):
    return len(attr.attrib) > 1 or len(attr) > 0


def fix_values(path):
    ET.register_namespace('android', ANDROID_NS)
    tree = ET.parse(path)
    root = tree.getroot()
    for node in list(root):
        if node.tag == 'id':
            node.tag = 'item'
            node.set('type', 'id')
        elif node.tag == 'dimen' and (node.text or '').strip().endswith('%'):
            node.tag = 'item'
            node.set('type', 'dimen')
            node.set('format', 'fraction')
        elif node.tag == 'attr':
            name = node.get('name')
            if name == 'android:lStar' or (defines(node) and (name.startswith('android:') or name in defined)):
                root.remove(node)
            elif defines(node):
                defined.add(name)
        elif node.tag == 'declare-styleable':
            seen = set()
            for attr in list(node):
                name = attr.get('name')
                if name == 'android:lStar' or name in seen:
                    node.remove(attr)
                    continue
                seen.add(name)
                if defines(attr):
                    if name.startswith('android:') or name in defined:
                        strip(attr)
                    else:
                        defined.add(name)
    tree.write(path, encoding='utf-8', xml_declaration=True)


for res in sys.argv[1:]:
    for folder in glob.glob(res + '/*-v*'):
        if any(int(v) >= 30 for v in re.findall(r'-v(\d+)', folder)):
            shutil.rmtree(folder)
    for path in sorted(glob.glob(res + '/values*/*.xml')):
        fix_values(path)
    for path in glob.glob(res + '/*/*.xml'):
        if '/values' in path:
            continue
        text = open(path, encoding='utf-8').read()
        fixed = LSTAR.sub('', text).replace('"@id/', '"@+id/')
        if fixed != text:
            open(path, 'w', encoding='utf-8').write(fixed)
