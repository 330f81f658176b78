# Lists methods declared in the sections that nothing calls (candidates for calls declared nowhere). Run from /work/main.
import re,glob,collections
decl={}
allsrc=''
for f in sorted(glob.glob('merge/s*.java'))+glob.glob('src/main/java/[A-Z]*.java'):
    if '/GameState' in f: continue
    t=open(f).read()
    allsrc+=t
    if 'merge/s' not in f: continue
    for m in re.finditer(r'^\s*(?:public|private|protected|static|final|synchronized|\s)+[\w\[\]<>]+\s+(\w+)\s*\(([^)]*)\)',t,re.M):
        decl.setdefault(m.group(1),[]).append((f[-7:-5],m.group(2).strip(), t[:m.start()].count('\n')+1))
cnt=collections.Counter(re.findall(r'\b(\w+)\s*\(',allsrc))
for name,ds in sorted(decl.items()):
    calls=cnt[name]-len(ds)
    if calls<=0:
        for d in ds: print('%s:%d %s(%s)'%(d[0],d[2],name,d[1]))
