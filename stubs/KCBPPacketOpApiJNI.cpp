/*
 * Stand-in for the vendor's KCBPPacketOpApi library and its JNI wrapper (com.fennovik.kcbpop.KCBPOp),
 * which cannot be had here. It builds KCBP packets from what is set and parses the packets it is given,
 * in the format that the project's canned packets show (a 126-character header, then the body:
 * items name=value joined by '&'). Only the KCBPOp natives that the project calls are here.
 */
#include <jni.h>
#include <cctype>
#include <cstdio>
#include <map>
#include <string>
#include <vector>
#include "textutil.h"

using std::string;
using std::vector;

namespace {

const size_t HEADER_LEN = 126;
const size_t KIND_AT = 2, PARAM1_AT = 36, PARAM1_LEN = 12, LBM_AT = 94, LBM_LEN = 8, BODYLEN_AT = 102, BODYLEN_LEN = 5;
const char SPECIAL[] = "&=,;@";

struct Table {
	string name;
	vector<string> cols;
	vector<vector<string> > rows;
};

struct Op {
	string header;
	vector<std::pair<string, string> > fields;	// plain items, in packet order
	vector<Table> tables;
	vector<string> rowBuf;
	bool hasRow;
	int curSet, curRow;
};

void reset(Op *op)
{
	op->header = "01" + string(17 + 1, '0') + "3" + string(15 + 12, '0') + string(46 + 8, ' ') + "00000000000"
		+ string(10, ' ') + "000";
	op->fields.assign(1, std::make_pair(string("_CA"), string("2.3")));
	op->tables.clear();
	op->hasRow = false;
	op->curSet = op->curRow = -1;
}

string escape(const string &s)
{
	string out;
	char hex[4];
	for (size_t i = 0; i < s.size(); i++) {
		if (strchr(SPECIAL, s[i])) {
			snprintf(hex, sizeof hex, "@%02X", (unsigned char)s[i]);
			out += hex;
		} else {
			out += s[i];
		}
	}
	return out;
}

string unescape(const string &s)
{
	string out;
	for (size_t i = 0; i < s.size(); i++) {
		if (s[i] == '@' && i + 2 < s.size() && isxdigit((unsigned char)s[i + 1]) && isxdigit((unsigned char)s[i + 2])) {
			out += (char)strtol(s.substr(i + 1, 2).c_str(), NULL, 16);
			i += 2;
		} else {
			out += s[i];
		}
	}
	return out;
}

vector<string> split(const string &s, char sep)
{
	vector<string> parts;
	size_t from = 0, at;
	while ((at = s.find(sep, from)) != string::npos) {
		parts.push_back(s.substr(from, at - from));
		from = at + 1;
	}
	parts.push_back(s.substr(from));
	return parts;
}

string join(const vector<string> &parts, bool esc)
{
	string out;
	for (size_t i = 0; i < parts.size(); i++)
		out += (i ? "," : "") + (esc ? escape(parts[i]) : parts[i]);
	return out;
}

// the number after prefix when name is prefix followed by digits only, else -1
long numberAfter(const string &name, const char *prefix)
{
	size_t n = strlen(prefix);
	if (name.compare(0, n, prefix) != 0 || name.size() == n || name.find_first_not_of("0123456789", n) != string::npos)
		return -1;
	return strtol(name.c_str() + n, NULL, 10);
}

string body(const Op *op)
{
	string out;
	int row = 1;
	for (size_t i = 0; i < op->fields.size(); i++)
		out += (i ? "&" : "") + op->fields[i].first + "=" + escape(op->fields[i].second);
	for (size_t t = 0; t < op->tables.size(); t++) {
		const Table &tb = op->tables[t];
		string n = std::to_string(t + 1);
		out += "&_RS_" + n + "=" + escape(tb.name) + ";" + std::to_string(tb.cols.size()) + ";" + join(tb.cols, true) + ";"
			+ std::to_string(row);
		for (size_t r = 0; r < tb.rows.size(); r++, row++)
			out += "&_" + std::to_string(row) + "=" + join(tb.rows[r], true);
		out += "&_EORS_" + n + "=" + std::to_string(row - 1);
	}
	return out;
}

string packet(Op *op)
{
	string b = body(op);
	char len[8];
	snprintf(len, sizeof len, "%05zu", b.size() % 100000);
	op->header.replace(BODYLEN_AT, BODYLEN_LEN, len);
	return op->header + b;
}

int parse(Op *op, const string &s)
{
	if (s.size() < HEADER_LEN || s.compare(0, 2, "01") != 0)
		return -1;
	std::map<long, vector<string> > defs;	// set number -> NAME;COUNT;COLS;FIRST ROW
	std::map<long, long> lasts;
	std::map<long, string> rows;
	reset(op);
	op->header = s.substr(0, HEADER_LEN);
	op->fields.clear();
	vector<string> items = split(s.substr(HEADER_LEN), '&');
	for (size_t i = 0; i < items.size(); i++) {
		if (items[i].empty())
			continue;
		size_t eq = items[i].find('=');
		string name = items[i].substr(0, eq), value = eq == string::npos ? "" : items[i].substr(eq + 1);
		long n;
		if ((n = numberAfter(name, "_RS_")) >= 0) {
			defs[n] = split(value, ';');
			if (defs[n].size() != 4)
				return -1;
		} else if ((n = numberAfter(name, "_EORS_")) >= 0) {
			lasts[n] = strtol(value.c_str(), NULL, 10);
		} else if ((n = numberAfter(name, "_")) >= 0) {
			rows[n] = value;
		} else {
			op->fields.push_back(std::make_pair(name, unescape(value)));
		}
	}
	for (std::map<long, vector<string> >::iterator d = defs.begin(); d != defs.end(); ++d) {
		Table tb;
		tb.name = unescape(d->second[0]);
		vector<string> cols = split(d->second[2], ',');
		for (size_t c = 0; c < cols.size(); c++)
			tb.cols.push_back(unescape(cols[c]));
		long last = lasts.count(d->first) ? lasts[d->first] : -1;
		for (long r = strtol(d->second[3].c_str(), NULL, 10); r <= last && rows.count(r); r++) {
			vector<string> cells = split(rows[r], ',');
			for (size_t c = 0; c < cells.size(); c++)
				cells[c] = unescape(cells[c]);
			cells.resize(tb.cols.size());
			tb.rows.push_back(cells);
		}
		op->tables.push_back(tb);
	}
	return 0;
}

string *field(Op *op, const string &name)
{
	for (size_t i = 0; i < op->fields.size(); i++)
		if (op->fields[i].first == name)
			return &op->fields[i].second;
	return NULL;
}

int colIndex(const Table &tb, const string &name)
{
	for (size_t c = 0; c < tb.cols.size(); c++)
		if (tb.cols[c] == name)
			return (int)c;
	return -1;
}

// the current row's cell of a column, or NULL when there is no such row or column
const string *cell(const Op *op, const string &col)
{
	if (op->curSet < 0 || op->curSet >= (int)op->tables.size())
		return NULL;
	const Table &tb = op->tables[op->curSet];
	int c = colIndex(tb, col);
	if (op->curRow < 0 || op->curRow >= (int)tb.rows.size() || c < 0)
		return NULL;
	return &tb.rows[op->curRow][c];
}

Op *op(jlong h)
{
	return reinterpret_cast<Op *>(h);
}

string str(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return "";
	const char *c = env->GetStringUTFChars(s, NULL);
	string out(c ? c : "");
	if (c)
		env->ReleaseStringUTFChars(s, c);
	return out;
}

jstring jstr(JNIEnv *env, const string &s)
{
	return env->NewStringUTF(utf8_valid((const unsigned char *)s.data(), (int)s.size()) ? s.c_str() : "");
}

int setColumn(jlong h, const string &col, const string &val)
{
	Op *o = op(h);
	int c = o->tables.empty() ? -1 : colIndex(o->tables.back(), col);
	if (!o->hasRow || c < 0)
		return -1;
	o->rowBuf[c] = val;
	return 0;
}

int newTable(jlong h, JNIEnv *env, jstring name, jstring colNames)
{
	Table tb;
	tb.name = str(env, name);
	tb.cols = split(str(env, colNames), ',');
	op(h)->tables.push_back(tb);
	op(h)->hasRow = false;
	return 0;
}

}

#define KCBPOP(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_fennovik_kcbpop_KCBPOp_KCBPOP_1##name

KCBPOP(jint, Init)(JNIEnv *env, jobject self, jobject handle)
{
	Op *o = new Op();
	reset(o);
	env->SetLongField(handle, env->GetFieldID(env->GetObjectClass(handle), "x", "J"), reinterpret_cast<jlong>(o));
	return 0;
}

KCBPOP(jint, Exit)(JNIEnv *env, jobject self, jlong h)
{
	delete op(h);
	return 0;
}

KCBPOP(jint, BeginWrite)(JNIEnv *env, jobject self, jlong h)
{
	reset(op(h));
	return 0;
}

KCBPOP(jint, EndWrite)(JNIEnv *env, jobject self, jlong h)
{
	op(h)->hasRow = false;
	return 0;
}

KCBPOP(jint, SetSystemParam)(JNIEnv *env, jobject self, jlong h, jint param, jstring value)
{
	string v = str(env, value);
	size_t at = param == 1 ? PARAM1_AT : param == 5 ? KIND_AT : param == 6 ? LBM_AT : 0;
	size_t len = param == 1 ? PARAM1_LEN : param == 5 ? 1 : param == 6 ? LBM_LEN : 0;
	if (len == 0)
		return -1;
	v.resize(len, ' ');
	op(h)->header.replace(at, len, v);
	return 0;
}

KCBPOP(jstring, GetSystemParam)(JNIEnv *env, jobject self, jlong h, jint param)
{
	const string &hd = op(h)->header;
	string v = param == 1 ? hd.substr(PARAM1_AT, PARAM1_LEN) : param == 5 ? hd.substr(KIND_AT, 1)
		: param == 6 ? hd.substr(LBM_AT, LBM_LEN) : "";
	return jstr(env, v.substr(0, v.find_last_not_of(' ') + 1));
}

KCBPOP(jint, RsCreate)(JNIEnv *env, jobject self, jlong h, jstring name, jint colCount, jstring colNames)
{
	op(h)->tables.clear();
	return newTable(h, env, name, colNames);
}

KCBPOP(jint, RsNewTable)(JNIEnv *env, jobject self, jlong h, jstring name, jint colCount, jstring colNames)
{
	return newTable(h, env, name, colNames);
}

KCBPOP(jint, RsAddRow)(JNIEnv *env, jobject self, jlong h)
{
	Op *o = op(h);
	if (o->tables.empty())
		return -1;
	o->rowBuf.assign(o->tables.back().cols.size(), "");
	o->hasRow = true;
	return 0;
}

KCBPOP(jint, RsSetColByName)(JNIEnv *env, jobject self, jlong h, jstring col, jstring value)
{
	return setColumn(h, str(env, col), str(env, value));
}

KCBPOP(jint, RsSetColByNameInt)(JNIEnv *env, jobject self, jlong h, jstring col, jint value)
{
	return setColumn(h, str(env, col), std::to_string(value));
}

KCBPOP(jint, RsSaveRow)(JNIEnv *env, jobject self, jlong h)
{
	Op *o = op(h);
	if (!o->hasRow)
		return -1;
	o->tables.back().rows.push_back(o->rowBuf);
	o->hasRow = false;
	return 0;
}

KCBPOP(jint, RsClose)(JNIEnv *env, jobject self, jlong h)
{
	op(h)->hasRow = false;
	op(h)->curSet = op(h)->curRow = -1;
	return 0;
}

KCBPOP(jstring, GetKCBPPacket)(JNIEnv *env, jobject self, jlong h)
{
	return jstr(env, packet(op(h)));
}

KCBPOP(jint, GetKCBPPacketLen)(JNIEnv *env, jobject self, jlong h)
{
	return (jint)packet(op(h)).size();
}

KCBPOP(jint, PutKCBPPacket)(JNIEnv *env, jobject self, jlong h, jstring buff)
{
	return parse(op(h), str(env, buff));
}

KCBPOP(jstring, GetValue)(JNIEnv *env, jobject self, jlong h, jstring tag)
{
	const string *v = field(op(h), str(env, tag));
	return jstr(env, v ? *v : "");
}

KCBPOP(jint, SetValueStr)(JNIEnv *env, jobject self, jlong h, jstring tag, jstring value)
{
	Op *o = op(h);
	string name = str(env, tag);
	string *v = field(o, name);
	if (v)
		*v = str(env, value);
	else
		o->fields.push_back(std::make_pair(name, str(env, value)));
	return 0;
}

KCBPOP(jint, RsOpen)(JNIEnv *env, jobject self, jlong h)
{
	Op *o = op(h);
	o->curSet = o->tables.empty() ? -1 : 0;
	o->curRow = -1;
	return o->tables.empty() ? -1 : 0;
}

KCBPOP(jint, RsFetchRow)(JNIEnv *env, jobject self, jlong h)
{
	Op *o = op(h);
	if (o->curSet < 0 || o->curRow + 1 >= (int)o->tables[o->curSet].rows.size())
		return 100;
	o->curRow++;
	return 0;
}

KCBPOP(jint, RsMore)(JNIEnv *env, jobject self, jlong h)
{
	Op *o = op(h);
	if (o->curSet < 0 || o->curSet + 1 >= (int)o->tables.size())
		return 100;
	o->curSet++;
	o->curRow = -1;
	return 0;
}

KCBPOP(jstring, RsGetColNames)(JNIEnv *env, jobject self, jlong h)
{
	Op *o = op(h);
	return jstr(env, o->curSet < 0 ? "" : join(o->tables[o->curSet].cols, false));
}

KCBPOP(jint, RsGetColNum)(JNIEnv *env, jobject self, jlong h)
{
	Op *o = op(h);
	return o->curSet < 0 ? 0 : (jint)o->tables[o->curSet].cols.size();
}

KCBPOP(jstring, RsGetColName)(JNIEnv *env, jobject self, jlong h, jint index)
{
	Op *o = op(h);
	bool ok = o->curSet >= 0 && index >= 1 && index <= (jint)o->tables[o->curSet].cols.size();
	return jstr(env, ok ? o->tables[o->curSet].cols[index - 1] : "");
}

KCBPOP(jstring, RsGetColByName)(JNIEnv *env, jobject self, jlong h, jstring col)
{
	const string *v = cell(op(h), str(env, col));
	return jstr(env, v ? *v : "");
}

// the column's data: a BLOB cell's marker names the item that names the base64 item holding it
KCBPOP(jstring, RsGetValByName)(JNIEnv *env, jobject self, jlong h, jstring col)
{
	Op *o = op(h);
	const string *v = cell(o, str(env, col));
	const string *ref = v && v->compare(0, 6, "_BLOB_") == 0 ? field(o, *v) : NULL;
	const string *data = ref ? field(o, *ref) : NULL;
	if (!data)
		return jstr(env, v ? *v : "");
	int n = 0;
	unsigned char *bytes = b64_decode(data->c_str(), &n);
	string out = bytes ? string((const char *)bytes, n) : "";
	free(bytes);
	return jstr(env, out);
}
