#!/usr/bin/env python3
"""Stand-in for the public holidays API (Enrico JSON v2.0), for tests and manual runs.

Answers the three actions the app sends, whether the query is in the URL (GET) or in a
form-encoded body (POST), on any path:
  action=getSupportedCountries
  action=getHolidaysForDateRange&fromDate=dd-MM-yyyy&toDate=dd-MM-yyyy&country=C&region=R
  action=getHolidaysForYear&year=YYYY&country=C&region=R
Dates are computed from rules (fixed dates, Easter-based days, weekday windows) for a few
countries. Errors are answered as {"error": "..."}, which the app treats as a failed download.
A missing, empty or "null" region means the country's national holidays.

Usage: python3 stubs/servers/holidays_server.py --port 8124
"""

import argparse
import datetime
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def easter(year):
    """Gregorian Easter Sunday (anonymous Gregorian algorithm)."""
    a = year % 19
    b, c = divmod(year, 100)
    d, e = divmod(b, 4)
    f = (b + 8) // 25
    g = (b - f + 1) // 3
    h = (19 * a + b - d - g + 15) % 30
    i, k = divmod(c, 4)
    l = (32 + 2 * e + 2 * i - h - k) % 7
    m = (a + 11 * h + 22 * l) // 451
    month, day = divmod(h + l - 7 * m + 114, 31)
    return datetime.date(year, month, day + 1)


# Rule kinds: ("fixed", month, day), ("easter", offset_days),
# ("weekday", month, first_day, weekday) = the given weekday (Mon=0) within 7 days from first_day,
# ("span", month, day, days) = a multi-day entry starting month/day, lasting `days` days (gives dateTo).
def rule(when, en, local, lang, htype="public_holiday", note=None):
    return {"when": when, "name": {"en": en, lang: local}, "type": htype, "note": note}


SWE = [
    rule(("fixed", 1, 1), "New Year's Day", "Nyårsdagen", "sv"),
    rule(("fixed", 1, 6), "Epiphany", "Trettondedag jul", "sv"),
    rule(("easter", -2), "Good Friday", "Långfredagen", "sv"),
    rule(("easter", 0), "Easter Sunday", "Påskdagen", "sv"),
    rule(("easter", 1), "Easter Monday", "Annandag påsk", "sv"),
    rule(("fixed", 5, 1), "May Day", "Första maj", "sv"),
    rule(("easter", 39), "Ascension Day", "Kristi himmelsfärdsdag", "sv"),
    rule(("easter", 49), "Whit Sunday", "Pingstdagen", "sv"),
    rule(("fixed", 6, 6), "National Day", "Sveriges nationaldag", "sv"),
    rule(("weekday", 6, 19, 4), "Midsummer Eve", "Midsommarafton", "sv", "other_day"),
    rule(("weekday", 6, 20, 5), "Midsummer Day", "Midsommardagen", "sv"),
    rule(("weekday", 10, 31, 5), "All Saints' Day", "Alla helgons dag", "sv"),
    rule(("fixed", 12, 24), "Christmas Eve", "Julafton", "sv", "other_day"),
    rule(("fixed", 12, 25), "Christmas Day", "Juldagen", "sv"),
    rule(("fixed", 12, 26), "Boxing Day", "Annandag jul", "sv"),
    rule(("fixed", 12, 31), "New Year's Eve", "Nyårsafton", "sv", "other_day"),
]

DEU = [
    rule(("fixed", 1, 1), "New Year's Day", "Neujahr", "de"),
    rule(("easter", -2), "Good Friday", "Karfreitag", "de"),
    rule(("easter", 1), "Easter Monday", "Ostermontag", "de"),
    rule(("fixed", 5, 1), "Labour Day", "Tag der Arbeit", "de"),
    rule(("easter", 39), "Ascension Day", "Christi Himmelfahrt", "de"),
    rule(("easter", 50), "Whit Monday", "Pfingstmontag", "de"),
    rule(("fixed", 10, 3), "Day of German Unity", "Tag der Deutschen Einheit", "de"),
    rule(("fixed", 12, 25), "Christmas Day", "1. Weihnachtstag", "de"),
    rule(("fixed", 12, 26), "Boxing Day", "2. Weihnachtstag", "de"),
]

DEU_REGIONS = {
    "by": [
        rule(("fixed", 1, 6), "Epiphany", "Heilige Drei Könige", "de"),
        rule(("easter", 60), "Corpus Christi", "Fronleichnam", "de"),
        rule(("fixed", 8, 15), "Assumption Day", "Mariä Himmelfahrt", "de",
             note={"en": "Only in communities with a predominantly Catholic population",
                   "de": "Nur in Gemeinden mit überwiegend katholischer Bevölkerung"}),
        rule(("fixed", 11, 1), "All Saints' Day", "Allerheiligen", "de"),
        rule(("span", 12, 23, 14), "Christmas holidays", "Weihnachtsferien", "de", "school_holiday"),
    ],
    "be": [
        rule(("fixed", 3, 8), "International Women's Day", "Internationaler Frauentag", "de"),
    ],
}

NOR = [
    rule(("fixed", 1, 1), "New Year's Day", "Første nyttårsdag", "nb"),
    rule(("easter", -3), "Maundy Thursday", "Skjærtorsdag", "nb"),
    rule(("easter", -2), "Good Friday", "Langfredag", "nb"),
    rule(("easter", 0), "Easter Sunday", "Første påskedag", "nb"),
    rule(("easter", 1), "Easter Monday", "Andre påskedag", "nb"),
    rule(("fixed", 5, 1), "Labour Day", "Arbeidernes dag", "nb"),
    rule(("fixed", 5, 17), "Constitution Day", "Grunnlovsdag", "nb"),
    rule(("easter", 39), "Ascension Day", "Kristi himmelfartsdag", "nb"),
    rule(("easter", 49), "Whit Sunday", "Første pinsedag", "nb"),
    rule(("easter", 50), "Whit Monday", "Andre pinsedag", "nb"),
    rule(("fixed", 12, 25), "Christmas Day", "Første juledag", "nb"),
    rule(("fixed", 12, 26), "Boxing Day", "Andre juledag", "nb"),
]

COUNTRIES = {
    "deu": {"fullName": "Germany", "rules": DEU, "regions": DEU_REGIONS},
    "nor": {"fullName": "Norway", "rules": NOR, "regions": {}},
    "swe": {"fullName": "Sweden", "rules": SWE, "regions": {}},
}

FROM_YEAR, TO_YEAR = 2010, 32767


class ApiError(Exception):
    pass


def date_json(d):
    return {"day": d.day, "month": d.month, "year": d.year, "dayOfWeek": d.isoweekday()}


def rule_date(when, year):
    kind = when[0]
    if kind == "fixed" or kind == "span":
        return datetime.date(year, when[1], when[2])
    if kind == "easter":
        return easter(year) + datetime.timedelta(days=when[1])
    if kind == "weekday":
        start = datetime.date(year, when[1], when[2])
        return start + datetime.timedelta(days=(when[3] - start.weekday()) % 7)
    raise ValueError(kind)


def holidays(country, region, first, last):
    """All holidays of country (+ region) with a start date in [first, last], sorted by date."""
    rules = list(country["rules"]) + list(country["regions"].get(region, []))
    result = []
    for year in range(first.year, last.year + 1):
        for r in rules:
            d = rule_date(r["when"], year)
            if not first <= d <= last:
                continue
            entry = {"date": date_json(d),
                     "name": [{"lang": lang, "text": text} for lang, text in r["name"].items()],
                     "holidayType": r["type"]}
            if r["note"]:
                entry["note"] = [{"lang": lang, "text": text} for lang, text in r["note"].items()]
            if r["when"][0] == "span":
                entry["dateTo"] = date_json(d + datetime.timedelta(days=r["when"][3] - 1))
            result.append((d, entry))
    result.sort(key=lambda pair: pair[0])
    return [entry for _, entry in result]


def find_country(params):
    code = (params.get("country") or "").lower()
    if not code:
        raise ApiError("Missing parameter: country")
    if code not in COUNTRIES:
        raise ApiError("Country '%s' is not supported" % code)
    country = COUNTRIES[code]
    region = (params.get("region") or "").lower()
    if region in ("", "null"):
        region = None
    elif region not in country["regions"]:
        raise ApiError("Region '%s' is not supported for country '%s'" % (region, code))
    return country, region


def parse_date(params, name):
    try:
        return datetime.datetime.strptime(params[name], "%d-%m-%Y").date()
    except (KeyError, ValueError):
        raise ApiError("Parameter %s must be a date in format dd-mm-yyyy" % name)


def answer(params):
    action = params.get("action")
    if action == "getSupportedCountries":
        return [{"countryCode": code,
                 "regions": sorted(c["regions"]),
                 "holidayTypes": sorted({r["type"] for r in c["rules"]} |
                                        {r["type"] for rs in c["regions"].values() for r in rs}),
                 "fullName": c["fullName"],
                 "fromDate": {"day": 1, "month": 1, "year": FROM_YEAR},
                 "toDate": {"day": 31, "month": 12, "year": TO_YEAR}}
                for code, c in sorted(COUNTRIES.items())]
    if action == "getHolidaysForDateRange":
        country, region = find_country(params)
        first, last = parse_date(params, "fromDate"), parse_date(params, "toDate")
        if first > last:
            raise ApiError("fromDate is after toDate")
        return holidays(country, region, first, last)
    if action == "getHolidaysForYear":
        country, region = find_country(params)
        try:
            year = int(params["year"])
        except (KeyError, ValueError):
            raise ApiError("Parameter year must be a number")
        if not FROM_YEAR <= year <= 9999:
            raise ApiError("Year %d is out of the supported range" % year)
        return holidays(country, region, datetime.date(year, 1, 1), datetime.date(year, 12, 31))
    if not action:
        raise ApiError("Missing parameter: action")
    raise ApiError("Unknown action '%s'" % action)


class Handler(BaseHTTPRequestHandler):

    def _handle(self, body):
        query = urlsplit(self.path).query
        params = {k: v[0] for k, v in parse_qs(query).items()}
        params.update({k: v[0] for k, v in parse_qs(body).items()})
        try:
            result = answer(params)
        except ApiError as e:
            result = {"error": str(e)}
        data = json.dumps(result).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self._handle("")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self._handle(self.rfile.read(length).decode("utf-8"))


def main():
    parser = argparse.ArgumentParser(description="Stand-in holidays API server")
    parser.add_argument("--port", type=int, default=8124)
    parser.add_argument("--host", default="127.0.0.1")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Holidays API stand-in on http://%s:%d/" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
