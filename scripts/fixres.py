import sys
t=sys.argv[1] if len(sys.argv)>1 else 'target'
import re,glob
# make AAR values readable by aapt 1: <id> tags, and attrs that a styleable defines again
for f in glob.glob(t+'/aar-res/*/res/values*/*.xml'):
    s=open(f,encoding='utf-8').read()
    s=re.sub(r'<!--.*?-->','',s,flags=re.S)
    s=re.sub(r'<id name="([^"]+)"\s*/>',r'<item type="id" name="\1"/>',s)
    s=re.sub(r'<!--.*?-->','',s,flags=re.S)
    s=re.sub(r'<id name="([^"]+)">\s*</id>',r'<item type="id" name="\1"/>',s)
    outside=re.sub(r'<declare-styleable.*?</declare-styleable>','',s,flags=re.S)
    top=set(re.findall(r'<attr\b[^>]*\bname="([^"]+)"',outside))
    def name(tag): return re.search(r'\bname="([^"]+)"',tag).group(1)
    def fix(m):
        b=m.group(0)
        b=re.sub(r'<attr\b[^>]*?[^/]>.*?</attr>',lambda a: f'<attr name="{name(a.group(0))}"/>' if name(a.group(0)) in top else a.group(0),b,flags=re.S)
        b=re.sub(r'<attr\b[^>]*/>',lambda a: f'<attr name="{name(a.group(0))}"/>' if name(a.group(0)) in top else a.group(0),b)
        return b
    s=re.sub(r'<declare-styleable.*?</declare-styleable>',fix,s,flags=re.S)
    open(f,'w',encoding='utf-8').write(s)
# attrs with enum or flag values need that format named for aapt 1
for f in glob.glob(t+'/aar-res/*/res/values*/*.xml'):
    s=open(f,encoding='utf-8').read()
    def fmt(m):
        tag,body=m.group(1),m.group(2)
        kind='enum' if '<enum' in body else 'flags' if '<flag' in body else None
        if not kind: return m.group(0)
        if 'format="' in tag:
            if kind not in tag: tag=re.sub(r'format="([^"]*)"',lambda a: f'format="{a.group(1)}|{kind}"',tag)
        else: tag=tag[:-1]+f' format="{kind}">'
        return tag+body+'</attr>'
    s=re.sub(r'(<attr\b[^>]*[^/]>)(.*?)</attr>',fmt,s,flags=re.S)
    open(f,'w',encoding='utf-8').write(s)
# framework attributes newer than the framework-res that aapt links against
NEW=['lStar']
for f in glob.glob(t+'/aar-res/*/res/*/*.xml'):
    s=open(f,encoding='utf-8').read(); o=s
    for a in NEW:
        s=re.sub(r'\s*<attr name="android:%s"\s*/>'%a,'',s)
        s=re.sub(r'\s+android:%s="[^"]*"'%a,'',s)
    if s!=o: open(f,'w',encoding='utf-8').write(s)
