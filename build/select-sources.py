#!/usr/bin/env python3
"""Copies the sources that are in the build into one folder for the compilers.

In the build: every .kt/.java file under src/main/kotlin, src/main/java and stubs/, and under the
numbered folders (the first commit's parts) every file not named in build/out-of-build.txt. The
built first-commit files have moved to src/main by their packages, so the numbered folders hold
only the listed files, which stay out. Each line there is a path, then the reason it is out.
Lines starting with # are comments.
Usage: select-sources.py OUT_DIR
"""
import os, shutil, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out = sys.argv[1]

excluded = set()
with open(os.path.join(root, 'build', 'out-of-build.txt'), encoding='utf-8') as listing:
    for line in listing:
        line = line.strip()
        if line and not line.startswith('#'):
            excluded.add(line.split(None, 1)[0])

shutil.rmtree(out, ignore_errors=True)
tops = sorted(d for d in os.listdir(root) if d[:3].isdigit() and os.path.isdir(os.path.join(root, d)))
copied = 0
for top in tops + ['src/main/kotlin', 'src/main/java', 'stubs']:
    base = os.path.join(root, top)
    for folder, _, files in os.walk(base):
        for name in files:
            if not name.endswith(('.kt', '.java')):
                continue
            rel = os.path.relpath(os.path.join(folder, name), root)
            if rel in excluded:
                continue
            target = os.path.join(out, rel)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            shutil.copyfile(os.path.join(root, rel), target)
            copied += 1
print(f'select-sources: {copied} files in the build, {len(excluded)} out of it')
