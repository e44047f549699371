# Writes src/main/res/values/public.xml: every resource that src/main/res defines, pinned to its id in the given R.java,
# so that the table aapt packages and the compiled R agree.
import os, re

RES = 'src/main/res'
ids = {}
cur = None
for line in open('src/main/java/com/elsaDex/shark4_hardstone/R.java', encoding='utf-8'):
    m = re.search(r'class (\w+) ', line)
    if m:
        cur = m.group(1)
    m = re.search(r'int (\w+) = (\d+);', line)
    if m and cur != 'styleable':
        ids[(cur, m.group(1))] = int(m.group(2))

defined = set()
for d in os.listdir(RES):
    kind = d.split('-')[0]
    for f in os.listdir(os.path.join(RES, d)):
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
        elif f != 'public.xml':
            text = open(os.path.join(RES, d, f), encoding='utf-8').read()
            for tag, attrs in re.findall(r'<(\w[\w-]*)(\s[^>]*)>', text):
                name = re.search(r'\bname="([^"]+)"', attrs)
                if not name:
                    continue
                name = name.group(1)
                if tag == 'item':
                    m = re.search(r'\btype="(\w+)"', attrs)
                    tag = m.group(1) if m else None
                tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
                if tag:
                    defined.add((tag, name.replace('.', '_')))

out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- made by .ci/public_xml.py during the build -->', '<resources>']
for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
    if (kind, name) in defined:
        out.append('    <public type="%s" name="%s" id="0x%08x" />' % (kind, name, value))
out.append('</resources>')
open(os.path.join(RES, 'values', 'public.xml'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
