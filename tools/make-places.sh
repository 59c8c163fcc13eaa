#!/usr/bin/env bash
# Builds src/main/assets/geo/places.sqlite from tools/places.sql, with the search keys made by
# SearchIndex itself (run from the project's root after `mvn -q compile`; needs sqlite3).
set -euo pipefail
db=src/main/assets/geo/places.sqlite
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
rm -f "$db"
sqlite3 "$db" < tools/places.sql
sqlite3 "$db" "SELECT id, name FROM places UNION ALL SELECT place_id, name FROM alt WHERE lang <> 'ta'" \
  | java -cp "$cp" tools/PlaceKeys.java | sqlite3 "$db" ".import /dev/stdin keys"
sqlite3 "$db" "VACUUM"
