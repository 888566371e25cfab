#!/usr/bin/env python3
"""Rewrites AAR resources written for aapt2 into a form Debian's aapt (v1) accepts."""
import pathlib, re, sys

for res in pathlib.Path(sys.argv[1], "aar").glob("*/res"):
    for f in res.rglob("*.xml"):
        text = f.read_text(encoding="utf-8")
        new = re.sub(r"<id name=", '<item type="id" name=', text)
        new = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]*")', r"\1 \2", new)
        if f.parent.name.split("-")[0] in ("layout", "xml", "menu"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            f.write_text(new, encoding="utf-8")
