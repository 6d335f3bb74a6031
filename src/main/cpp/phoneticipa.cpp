// libphoneticipa: the native engine behind Engine.java. It reads CIN key maps, looks up codes,
// builds tone symbols and transcribes numbered pinyin readings into IPA.
#include <jni.h>

#include <algorithm>
#include <cstdio>
#include <fstream>
#include <map>
#include <memory>
#include <sstream>
#include <stdexcept>
#include <string>
#include <utility>
#include <vector>

namespace {

struct Failure : std::runtime_error {
  const char* type;
  Failure(const char* type, const std::string& message) : std::runtime_error(message), type(type) {}
};
const char* const kIllegal = "java/lang/IllegalArgumentException";
const char* const kIo = "java/io/IOException";

struct Hotkey { int modifiers; int key; std::string output; };

struct Table {
  std::string layout = "104";
  std::vector<std::pair<std::string, std::vector<std::string>>> sequences;
  std::map<std::string, size_t> index;
  std::vector<Hotkey> hotkeys;
  void add(const std::string& code, const std::string& output) {
    auto found = index.find(code);
    if (found == index.end()) {
      index[code] = sequences.size();
      sequences.push_back({code, {output}});
    } else {
      sequences[found->second].second.push_back(output);
    }
  }
};

struct Rule { const char* id; const char* name; };
const Rule kRules[] = {{"beijing", "Standard Chinese Beijing"}};

// The built-in table from keymap.cin and the active one; "beijing" is the only rule to select.
struct Handle {
  Table builtin;
  Table active;
};

std::string quote(const std::string& value) {
  std::string out = "\"";
  for (unsigned char c : value) {
    switch (c) {
      case '"': out += "\\\""; break;
      case '\\': out += "\\\\"; break;
      case '\n': out += "\\n"; break;
      case '\r': out += "\\r"; break;
      case '\t': out += "\\t"; break;
      default:
        if (c < 0x20) {
          char buffer[8];
          snprintf(buffer, sizeof buffer, "\\u%04x", c);
          out += buffer;
        } else {
          out += static_cast<char>(c);
        }
    }
  }
  return out + "\"";
}

std::string array(const std::vector<std::string>& values) {
  std::string out = "[";
  for (size_t i = 0; i < values.size(); i++) out += (i ? "," : "") + quote(values[i]);
  return out + "]";
}

std::string json(const Table& table) {
  std::string out = "{\"format\":\"phonetic-ipa-keymap\",\"version\":1,\"layout\":" + quote(table.layout) + ",\"sequences\":{";
  for (size_t i = 0; i < table.sequences.size(); i++)
    out += (i ? "," : "") + quote(table.sequences[i].first) + ":" + array(table.sequences[i].second);
  out += "},\"hotkeys\":[";
  for (size_t i = 0; i < table.hotkeys.size(); i++) {
    const Hotkey& hotkey = table.hotkeys[i];
    out += std::string(i ? "," : "") + "{\"modifiers\":" + std::to_string(hotkey.modifiers) + ",\"virtualKey\":" +
           std::to_string(hotkey.key) + ",\"output\":" + quote(hotkey.output) + "}";
  }
  return out + "]}";
}

bool starts(const std::string& value, const std::string& prefix) { return value.compare(0, prefix.size(), prefix) == 0; }

std::string trim(const std::string& value) {
  size_t first = value.find_first_not_of(" \t"), last = value.find_last_not_of(" \t");
  return first == std::string::npos ? "" : value.substr(first, last - first + 1);
}

std::string lineError(size_t number, const std::string& what) { return "第 " + std::to_string(number) + " 行" + what; }

// Reads a CIN file: %ipa_layout, %ipa_hotkey and the %chardef block; everything else is skipped.
Table readCin(const std::string& path) {
  std::ifstream in(path, std::ios::binary);
  if (!in) throw Failure(kIo, "无法读取方案文件");
  Table table;
  std::string line;
  size_t number = 0;
  bool chardef = false, keyname = false, begun = false;
  while (std::getline(in, line)) {
    number++;
    if (number == 1 && starts(line, "\xEF\xBB\xBF")) line.erase(0, 3);
    if (!line.empty() && line.back() == '\r') line.pop_back();
    if (chardef) {
      if (trim(line) == "%chardef end") { chardef = false; continue; }
      if (line.empty()) continue;
      size_t tab = line.find('\t');
      std::string code, output;
      if (tab != std::string::npos) {
        code = trim(line.substr(0, tab));
        output = line.substr(tab + 1);
      } else {
        size_t space = line.find(' ');
        code = line.substr(0, space);
        output = space == std::string::npos ? "" : trim(line.substr(space));
      }
      if (code.empty() || output.empty()) throw Failure(kIllegal, lineError(number, "缺少候选"));
      table.add(code, output);
    } else if (keyname) {
      if (trim(line) == "%keyname end") keyname = false;
    } else if (trim(line) == "%chardef begin") {
      chardef = begun = true;
    } else if (trim(line) == "%keyname begin") {
      keyname = true;
    } else if (starts(line, "%ipa_layout")) {
      table.layout = trim(line.substr(11));
    } else if (starts(line, "%ipa_hotkey")) {
      size_t tab = line.find('\t');
      std::istringstream fields(line.substr(11, tab == std::string::npos ? std::string::npos : tab - 11));
      Hotkey hotkey{0, 0, tab == std::string::npos ? "" : line.substr(tab + 1)};
      if (!(fields >> hotkey.modifiers >> hotkey.key) || hotkey.output.empty())
        throw Failure(kIllegal, lineError(number, "组合键缺少候选"));
      table.hotkeys.push_back(hotkey);
    }
  }
  if (!begun) throw Failure(kIllegal, "缺少 %chardef begin");
  if (chardef) throw Failure(kIllegal, "缺少 %chardef end");
  return table;
}

// tone:214 gives the Chao tone letters, the superscript digits and the plain digits.
std::vector<std::string> tones(const std::string& digits) {
  static const char* letters[] = {"˩", "˨", "˧", "˦", "˥"};
  static const char* superscripts[] = {"¹", "²", "³", "⁴", "⁵"};
  std::string chao, raised;
  for (char digit : digits) {
    if (digit < '1' || digit > '5') return {};
    chao += letters[digit - '1'];
    raised += superscripts[digit - '1'];
  }
  if (digits.empty()) return {};
  return {chao, raised, digits};
}

std::vector<std::string> split(const std::string& text) {
  std::istringstream in(text);
  std::vector<std::string> out;
  for (std::string word; in >> word;) out.push_back(word);
  return out;
}

std::string replaceAll(std::string text, const std::string& from, const std::string& to) {
  for (size_t at = 0; (at = text.find(from, at)) != std::string::npos; at += to.size()) text.replace(at, from.size(), to);
  return text;
}

// Toneless pinyin with ü written v, for comparing a reading with the typed code.
std::string toneless(const std::string& syllable) {
  std::string out;
  for (char c : replaceAll(replaceAll(syllable, "ü", "v"), "u:", "v"))
    if (c < '0' || c > '9') out += static_cast<char>(c >= 'A' && c <= 'Z' ? c - 'A' + 'a' : c);
  return out;
}

// The Beijing rule: one broad IPA syllable with its Chao tone letters.
std::string beijing(const std::string& numbered) {
  std::string syllable = toneless(numbered);
  int tone = 5;
  if (!numbered.empty() && numbered.back() >= '0' && numbered.back() <= '9') tone = numbered.back() - '0';
  if (tone < 1 || tone > 5 || syllable.empty()) throw Failure(kIllegal, "无法转写：" + numbered);
  static const std::pair<const char*, const char*> initials[] = {
      {"zh", "ʈʂ"}, {"ch", "ʈʂʰ"}, {"sh", "ʂ"}, {"b", "p"}, {"p", "pʰ"}, {"m", "m"}, {"f", "f"},
      {"d", "t"}, {"t", "tʰ"}, {"n", "n"}, {"l", "l"}, {"g", "k"}, {"k", "kʰ"}, {"h", "x"},
      {"j", "tɕ"}, {"q", "tɕʰ"}, {"x", "ɕ"}, {"r", "ʐ"}, {"z", "ts"}, {"c", "tsʰ"}, {"s", "s"}};
  static const std::map<std::string, std::string> finals = {
      {"a", "a"}, {"o", "o"}, {"e", "ɤ"}, {"ai", "ai"}, {"ei", "ei"}, {"ao", "au"}, {"ou", "ou"},
      {"an", "an"}, {"en", "ən"}, {"ang", "aŋ"}, {"eng", "əŋ"}, {"ong", "ʊŋ"}, {"er", "aɚ"},
      {"i", "i"}, {"ia", "ja"}, {"ie", "jɛ"}, {"iao", "jau"}, {"iou", "jou"}, {"ian", "jan"},
      {"in", "in"}, {"iang", "jaŋ"}, {"ing", "iŋ"}, {"iong", "jʊŋ"},
      {"u", "u"}, {"ua", "wa"}, {"uo", "wo"}, {"uai", "wai"}, {"uei", "wei"}, {"uan", "wan"},
      {"uen", "wən"}, {"uang", "waŋ"}, {"ueng", "wəŋ"},
      {"v", "y"}, {"ve", "ɥɛ"}, {"van", "ɥan"}, {"vn", "yn"}};
  std::string initial, rest = syllable;
  for (const auto& entry : initials)
    if (starts(syllable, entry.first)) { initial = entry.second; rest = syllable.substr(std::string(entry.first).size()); break; }
  std::string glide;
  if (initial.empty() && (rest[0] == 'y' || rest[0] == 'w')) {
    // y and w spell the medials: yi, ya → i, ia; yu → ü; wu, wa → u, ua.
    bool y = rest[0] == 'y';
    rest = rest.substr(1);
    if (y) rest = starts(rest, "u") ? "v" + rest.substr(1) : starts(rest, "i") ? rest : "i" + rest;
    else rest = starts(rest, "u") ? rest : "u" + rest;
    glide = y ? (rest[0] == 'v' ? "ɥ" : "j") : "w";
  }
  if (initial == "tɕ" || initial == "tɕʰ" || initial == "ɕ" || glide == "ɥ")
    if (starts(rest, "u")) rest = "v" + rest.substr(1);
  if (rest == "iu") rest = "iou";
  else if (rest == "ui") rest = "uei";
  else if (rest == "un") rest = "uen";
  std::string ipa;
  if (rest == "i" && (initial == "ts" || initial == "tsʰ" || initial == "s")) ipa = "ɹ̩";
  else if (rest == "i" && (initial == "ʈʂ" || initial == "ʈʂʰ" || initial == "ʂ" || initial == "ʐ")) ipa = "ɻ̩";
  else {
    auto found = finals.find(rest);
    if (found == finals.end()) throw Failure(kIllegal, "无法转写：" + numbered);
    ipa = found->second;
    // A syllable spelt with y or w that starts with a vowel writes the glide: yi ji, wu wu, yu ɥy.
    if (!glide.empty() && !starts(ipa, "j") && !starts(ipa, "w") && !starts(ipa, "ɥ")) ipa = glide + ipa;
  }
  static const char* marks[] = {"", "˥", "˧˥", "˨˩˦", "˥˩", ""};
  return initial + ipa + marks[tone];
}

// The reading of one word: per syllable the options that its readings give and the one that
// every reading matching the typed pinyin agrees on.
std::string reading(const std::string& canonical, const std::vector<std::string>& readings) {
  std::vector<std::string> typed = split(canonical);
  std::vector<std::vector<std::string>> rows;
  for (const std::string& value : readings) rows.push_back(split(value));
  size_t length = !typed.empty() ? typed.size() : rows.empty() ? 0 : rows[0].size();
  std::vector<std::vector<std::string>> sized, matching;
  for (const auto& row : rows) {
    if (row.size() != length || length == 0) continue;
    sized.push_back(row);
    bool match = true;
    for (size_t i = 0; i < typed.size(); i++) match = match && toneless(row[i]) == toneless(typed[i]);
    if (match) matching.push_back(row);
  }
  if (sized.empty()) return "{\"text\":\"\",\"ambiguous\":false,\"parts\":[]}";
  if (matching.empty()) matching = sized;
  bool ambiguous = false;
  std::vector<std::string> texts;
  std::string parts;
  for (size_t place = 0; place < length; place++) {
    std::vector<std::string> options;
    for (const auto& row : sized)
      if (std::find(options.begin(), options.end(), row[place]) == options.end()) options.push_back(row[place]);
    int selected = static_cast<int>(std::find(options.begin(), options.end(), matching[0][place]) - options.begin());
    for (const auto& row : matching)
      if (row[place] != matching[0][place]) selected = -1;
    std::string list;
    for (size_t i = 0; i < options.size(); i++)
      list += std::string(i ? "," : "") + "{\"pinyin\":" + quote(options[i]) + ",\"ipa\":" + quote(beijing(options[i])) + "}";
    if (selected < 0) ambiguous = true;
    else texts.push_back(beijing(options[selected]));
    parts += std::string(place ? "," : "") + "{\"selected\":" + std::to_string(selected) + ",\"options\":[" + list + "]}";
  }
  std::string text;
  if (!ambiguous)
    for (size_t i = 0; i < texts.size(); i++) text += (i ? " " : "") + texts[i];
  return "{\"text\":" + quote(text) + ",\"ambiguous\":" + (ambiguous ? "true" : "false") + ",\"parts\":[" + parts + "]}";
}

std::string text(JNIEnv* env, jstring value) {
  if (value == nullptr) return "";
  // GetStringUTFChars gives modified UTF-8, which differs only for NUL and supplementary
  // characters; those are rebuilt from UTF-16 here.
  const jchar* chars = env->GetStringChars(value, nullptr);
  jsize size = env->GetStringLength(value);
  std::string out;
  for (jsize i = 0; i < size; i++) {
    unsigned long c = chars[i];
    if (c >= 0xD800 && c < 0xDC00 && i + 1 < size && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000)
      c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
    if (c < 0x80) out += static_cast<char>(c);
    else if (c < 0x800) { out += static_cast<char>(0xC0 | c >> 6); out += static_cast<char>(0x80 | (c & 63)); }
    else if (c < 0x10000) { out += static_cast<char>(0xE0 | c >> 12); out += static_cast<char>(0x80 | (c >> 6 & 63)); out += static_cast<char>(0x80 | (c & 63)); }
    else { out += static_cast<char>(0xF0 | c >> 18); out += static_cast<char>(0x80 | (c >> 12 & 63)); out += static_cast<char>(0x80 | (c >> 6 & 63)); out += static_cast<char>(0x80 | (c & 63)); }
  }
  env->ReleaseStringChars(value, chars);
  return out;
}

jstring string(JNIEnv* env, const std::string& value) {
  std::vector<jchar> units;
  for (size_t i = 0; i < value.size();) {
    unsigned char c = value[i];
    size_t length = c < 0x80 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4;
    unsigned long point = length == 1 ? c : c & (0xFF >> (length + 1));
    for (size_t k = 1; k < length && i + k < value.size(); k++) point = point << 6 | (value[i + k] & 63);
    i += length;
    if (point >= 0x10000) {
      units.push_back(static_cast<jchar>(0xD800 + ((point - 0x10000) >> 10)));
      units.push_back(static_cast<jchar>(0xDC00 + ((point - 0x10000) & 0x3FF)));
    } else {
      units.push_back(static_cast<jchar>(point));
    }
  }
  return env->NewString(units.data(), static_cast<jsize>(units.size()));
}

Handle* from(JNIEnv* env, jlong handle) {
  if (handle == 0) {
    env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), "引擎已关闭");
    return nullptr;
  }
  return reinterpret_cast<Handle*>(handle);
}

// Runs body, turning a Failure into the Java exception it names.
template <typename Result, typename Body>
Result guarded(JNIEnv* env, Result fallback, Body body) {
  try {
    return body();
  } catch (const Failure& failure) {
    env->ThrowNew(env->FindClass(failure.type), failure.what());
  } catch (const std::exception& error) {
    env->ThrowNew(env->FindClass("java/lang/RuntimeException"), error.what());
  }
  return fallback;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_org_solmerix_phoneticipa_Engine_nativeOpen(JNIEnv* env, jclass, jstring path) {
  return guarded<jlong>(env, 0, [&] {
    std::unique_ptr<Handle> handle(new Handle());
    handle->builtin = readCin(text(env, path) + "/keymap.cin");
    handle->active = handle->builtin;
    return reinterpret_cast<jlong>(handle.release());
  });
}

JNIEXPORT void JNICALL Java_org_solmerix_phoneticipa_Engine_nativeClose(JNIEnv*, jclass, jlong handle) {
  delete reinterpret_cast<Handle*>(handle);
}

JNIEXPORT jstring JNICALL Java_org_solmerix_phoneticipa_Engine_nativeReadCIN(JNIEnv* env, jclass, jstring path) {
  return guarded<jstring>(env, nullptr, [&] { return string(env, json(readCin(text(env, path)))); });
}

JNIEXPORT void JNICALL Java_org_solmerix_phoneticipa_Engine_nativeLoadCIN(JNIEnv* env, jclass, jlong handle, jstring path) {
  Handle* engine = from(env, handle);
  if (engine) guarded<int>(env, 0, [&] { engine->active = readCin(text(env, path)); return 0; });
}

JNIEXPORT jstring JNICALL Java_org_solmerix_phoneticipa_Engine_nativeRules(JNIEnv* env, jclass, jlong handle) {
  if (!from(env, handle)) return nullptr;
  std::string out = "[";
  for (const Rule& rule : kRules) out += std::string(out.size() > 1 ? "," : "") + "{\"id\":" + quote(rule.id) + ",\"name\":" + quote(rule.name) + "}";
  return string(env, out + "]");
}

JNIEXPORT void JNICALL Java_org_solmerix_phoneticipa_Engine_nativeSetRule(JNIEnv* env, jclass, jlong handle, jstring identifier) {
  if (!from(env, handle)) return;
  std::string id = text(env, identifier);
  for (const Rule& rule : kRules)
    if (id == rule.id) return;
  env->ThrowNew(env->FindClass(kIllegal), ("未知的转写规则：" + id).c_str());
}

JNIEXPORT jstring JNICALL Java_org_solmerix_phoneticipa_Engine_nativeProfile(JNIEnv* env, jclass, jlong handle) {
  Handle* engine = from(env, handle);
  return engine ? string(env, json(engine->builtin)) : nullptr;
}

JNIEXPORT jstring JNICALL Java_org_solmerix_phoneticipa_Engine_nativeSymbols(JNIEnv* env, jclass, jlong handle, jstring input) {
  Handle* engine = from(env, handle);
  if (!engine) return nullptr;
  std::string code = text(env, input);
  if (starts(code, "tone:")) return string(env, array(tones(code.substr(5))));
  if (starts(code, "code:")) code = code.substr(5);
  auto found = engine->active.index.find(code);
  return string(env, array(found == engine->active.index.end() ? std::vector<std::string>() : engine->active.sequences[found->second].second));
}

JNIEXPORT jstring JNICALL Java_org_solmerix_phoneticipa_Engine_nativeReading(JNIEnv* env, jclass, jlong handle, jstring,
                                                                            jstring canonical, jobjectArray candidates) {
  Handle* engine = from(env, handle);
  if (!engine) return nullptr;
  std::vector<std::string> readings;
  for (jsize i = 0; i < env->GetArrayLength(candidates); i++) {
    jstring item = static_cast<jstring>(env->GetObjectArrayElement(candidates, i));
    readings.push_back(text(env, item));
    env->DeleteLocalRef(item);
  }
  std::string typed = text(env, canonical);
  return guarded<jstring>(env, nullptr, [&] { return string(env, reading(typed, readings)); });
}

}  // extern "C"
