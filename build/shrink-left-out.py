#!/usr/bin/env python3
"""Recomputes build/left-out.txt: starting from every source under src/main/java and stubs/
(less the lines marked as duplicates or library copies), it compiles the Kotlin files with the
Java files beside them, then javac, and leaves out each file that fails, until the rest compiles.
Each left-out file gets its first error as the reason. Run from the repo root after
`mvn -B generate-sources` (it needs the unpacked AARs and the R classes)."""
import collections, glob, json, os, re, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
T = os.path.abspath("target")
os.makedirs(f"{T}/shrink", exist_ok=True)

def classpath(pom_dir):
    out = f"{T}/shrink/cp-{os.path.basename(pom_dir)}.txt"
    subprocess.run(["mvn", "-q", "-B", "-f", pom_dir, "dependency:build-classpath", "-Dmdep.includeScope=test",
                    f"-Dmdep.outputFile={out}"], check=True)
    return open(out).read().strip()

cp = classpath(".") + ":" + T + "/classes"
kotlin = re.search(r"<kotlin.version>([^<]+)<", open("pom.xml").read()).group(1)
os.makedirs(f"{T}/shrink/kc", exist_ok=True)
open(f"{T}/shrink/kc/pom.xml", "w").write(
    '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
    '<artifactId>kc</artifactId><version>1</version><dependencies><dependency><groupId>org.jetbrains.kotlin</groupId>'
    f'<artifactId>kotlin-compiler-embeddable</artifactId><version>{kotlin}</version></dependency></dependencies></project>')
kcp = classpath(f"{T}/shrink/kc")

roots = ["src/main/java"] + (["stubs"] if os.path.isdir("stubs") else [])
allsrc = sorted(subprocess.run(["find", *roots, "-type", "f", "(", "-name", "*.java", "-o", "-name", "*.kt", ")"],
                               capture_output=True, text=True).stdout.split())
rfiles = sorted(glob.glob(f"{T}/generated-sources/r/**/*.java", recursive=True))
kept = {}
for line in open("build/left-out.txt"):
    if line.strip() and not line.startswith("#"):
        path, _, why = line.strip().partition(" ")
        if why.strip().startswith(("duplicate", "copy of")):
            kept[path] = why.strip()
excluded = dict(kept)

def compile_errors(cmd, pattern, log):
    r = subprocess.run(cmd, capture_output=True, text=True)
    text = r.stdout + r.stderr
    open(f"{T}/shrink/{log}", "w").write(text)
    errs = {}
    lines = text.splitlines()
    for i, l in enumerate(lines):
        m = re.match(pattern, l)
        if m:
            msg = m.group(2)
            if msg.startswith("cannot find symbol"):
                sym = next((x.strip()[7:].strip() for x in lines[i + 1:i + 5] if x.strip().startswith("symbol:")), "")
                msg = "cannot find " + sym
            errs.setdefault(os.path.relpath(m.group(1)), msg)
    if r.returncode != 0 and not errs:
        sys.exit(text[-3000:])
    return errs

def kotlinc(files):
    kt = [f for f in files if f.endswith(".kt")]
    if not kt:
        return {}
    args = ["-no-stdlib", "-no-reflect", "-jvm-target", "17", "-nowarn", "-Xnullability-annotations=@android.annotation:ignore", "-cp", cp, "-d", f"{T}/shrink/kout"]
    open(f"{T}/shrink/kargs", "w").write("\n".join(args + kt + [f for f in files if f.endswith(".java")] + rfiles))
    return compile_errors(["java", "-Xmx6g", "-cp", kcp, "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", f"@{T}/shrink/kargs"],
                          r"^(\S+?\.(?:kt|java)):\d+:\d+: error: (.*)$", "klog")

def javac(files):
    args = ["-nowarn", "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW", "-proc:none", "--release", "17",
            "-encoding", "UTF-8", "-cp", f"{T}/shrink/kout:" + cp, "-d", f"{T}/shrink/jout"]
    open(f"{T}/shrink/jargs", "w").write("\n".join(args + [f for f in files if f.endswith(".java")] + rfiles))
    return compile_errors(["javac", "-J-Xmx6g", f"@{T}/shrink/jargs"], r"^(\S+?\.java):\d+: error: (.*)$", "jlog")

while True:
    while True:
        subprocess.run(["rm", "-rf", f"{T}/shrink/kout"])
        files = [f for f in allsrc if f not in excluded]
        bad = {f: e for f, e in kotlinc(files).items() if f in files}
        print("kotlin:", len(bad), "failing", flush=True)
        if not bad:
            break
        excluded.update(bad)
    subprocess.run(["rm", "-rf", f"{T}/shrink/jout"])
    files = [f for f in allsrc if f not in excluded]
    bad = {f: e for f, e in javac(files).items() if f in files}
    print("javac:", len(bad), "failing", flush=True)
    if not bad:
        break
    excluded.update(bad)

# Reasons: a left-out class that is needed, a name that no file holds, or the compiler's words.
names = collections.defaultdict(list)
packages = set()
for f in allsrc:
    names[os.path.splitext(os.path.basename(f))[0]].append(f)
    m = re.search(r"^\s*package\s+([\w.]+)", open(f, errors="replace").read(), re.M)
    if m:
        packages.add(m.group(1))

def reason(e):
    m = re.match(r"cannot find class (\w+)|unresolved reference '(\w+)'|cannot access (?:class )?'?(\w+)'?", e)
    if m:
        x = next(g for g in m.groups() if g)
        if names.get(x) and all(f in excluded for f in names[x]):
            return f"needs {x} (left out)"
        if not names.get(x):
            return f"missing {x}"
    m = re.match(r"package ([\w.]+) does not exist", e)
    if m and names.get(m.group(1)) and all(f in excluded for f in names[m.group(1)]):
        return f"needs {m.group(1)} (left out)"
    if m:
        return f"needs package {m.group(1)} (left out)" if m.group(1) in packages else f"missing package {m.group(1)}"
    return re.sub(r"\s+", " ", e).strip()

out = ["# Sources left out of the build: a path a line, then why. build/sources.sh reads it and",
       "# build/shrink-left-out.py recomputes it; the list only shrinks.",
       "# 'needs X (left out)' means X is in this list too; 'missing X' means no file holds X."]
out += [f"{f}  {kept[f] if f in kept else reason(e)}" for f, e in sorted(excluded.items())]
open("build/left-out.txt", "w").write("\n".join(out) + "\n")
print("left out", len(excluded), "of", len(allsrc))
