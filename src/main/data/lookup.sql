-- Builds lookup.sqlite from dictionary.tsv: one word a line, its numbered pinyin readings parted
-- by "/", more common words first.
CREATE TABLE source(word TEXT, readings TEXT);
.mode tabs
.import dictionary.tsv source
CREATE TABLE readings(word TEXT NOT NULL, reading TEXT NOT NULL, rank INTEGER NOT NULL);
INSERT INTO readings
WITH RECURSIVE split(word, reading, rest, rank) AS (
  SELECT word, '', readings || '/', rowid FROM source
  UNION ALL
  SELECT word, substr(rest, 1, instr(rest, '/') - 1), substr(rest, instr(rest, '/') + 1), rank FROM split WHERE rest <> '')
SELECT word, reading, rank FROM split WHERE reading <> '';
-- canonical: the toneless syllables parted by spaces; code: the same without spaces, ü as v.
CREATE TABLE candidates(code TEXT NOT NULL, word TEXT NOT NULL, canonical TEXT NOT NULL, weight INTEGER NOT NULL);
INSERT INTO candidates
SELECT replace(replace(canonical, ' ', ''), 'ü', 'v'), word, canonical, max(weight) FROM (
  SELECT word, (SELECT max(rowid) FROM source) - rank + 1 AS weight,
    replace(replace(replace(replace(replace(reading, '1', ''), '2', ''), '3', ''), '4', ''), '5', '') AS canonical
  FROM readings)
GROUP BY word, canonical;
CREATE INDEX readings_word ON readings(word);
CREATE INDEX candidates_code ON candidates(code);
DROP TABLE source;
VACUUM;
