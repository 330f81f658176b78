#!/bin/bash
# Merge workbench: assembles merge/s01..s13 into one GameState.java in a private temp dir
# (or into src/main/java with --install), compiles everything with javac, and maps error
# lines back to "sNN:line". Usage: merge/build.sh [name] [--install]
cd "$(dirname "$0")/.."
NAME=${1:-me}
OUT=/tmp/asm-$NAME; rm -rf $OUT; mkdir -p $OUT/src $OUT/classes
python3 - "$OUT" "$2" <<'PY'
import sys,glob,os
out,inst=sys.argv[1],sys.argv[2]
lines=open('merge/imports.txt').read().split('\n')
lines=[l for l in lines if l]+['','public final class GameState extends GameUtil {']
m=[]
for f in sorted(glob.glob('merge/s[0-9][0-9].java')):
    t=open(f).read().split('\n')
    if t and t[-1]=='': t=t[:-1]
    m.append((len(lines)+1,os.path.basename(f)[:3]))
    lines+=t
lines.append('}')
txt='\n'.join(lines)+'\n'
open(out+'/src/GameState.java','w').write(txt)
open(out+'/map.txt','w').write('\n'.join('%d %s'%x for x in m))
if inst=='--install': open('src/main/java/GameState.java','w').write(txt)
PY
CP=$(ls ~/.m2/repository/org/microemu/microemu-midp/2.0.4/*.jar ~/.m2/repository/org/microemu/microemu-cldc/2.0.4/*.jar | tr '\n' ':')
SRCS=$(find src/main/java -name '*.java' ! -name 'GameState*.java' ! -path '*/game/*')
javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 100000 -cp "$CP" -d $OUT/classes $OUT/src/GameState.java $SRCS 2>&1 | python3 -c "
import sys,re
m=[tuple(l.split()) for l in open('$OUT/map.txt')]
m=[(int(a),b) for a,b in m]
for l in sys.stdin:
    r=re.match(r'(.*GameState\.java):(\d+):(.*)',l)
    if r:
        n=int(r.group(2)); sec='head'; st=0
        for a,b in m:
            if a<=n: sec,st=b,a
        print('%s:%d:%s'%(sec,n-st+1,r.group(3)))
    else: print(l,end='')
" > $OUT/errors.txt
grep -c "error:" $OUT/errors.txt; echo "full list: $OUT/errors.txt"
