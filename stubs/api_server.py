# Stand-in for the DGY API server (not available here): serves its API contract from memory for
# development and the start example. Run: python3 stubs/api_server.py [port] (default 8080), 127.0.0.1 only.
import json, secrets, socket, sys, threading, uuid
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

D = json.load(open(sys.path[0] + "/data.json", encoding="utf-8"))
LOCK, ACC, PW, DEV, TOK = threading.Lock(), {}, {}, {}, {}  # by email; token -> email
E = lambda c, m: (c, {"detail": m})
uid = lambda: str(uuid.uuid4())
CONF = ('{"inbounds":[{"tag":"socks-in","protocol":"socks","listen":"127.0.0.1","port":10808}],"outbounds":['
  '{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"%s","port":%s,"users":[{"id":"%s",'
  '"encryption":"none"}]}]}},{"tag":"direct","protocol":"freedom"}],"routing":{"rules":[{"type":"field",'
  '"inboundTag":["socks-in"],"outboundTag":"proxy"}]}}')

def route(m, p, b, a, ip):
  r, s = m + " " + p, lambda k: str(b.get(k) or "")
  if r == "GET /ip": return 200, {"ip": ip}
  if r in ("POST /auth/register", "POST /auth/login"):
    email, pw = s("email").lower(), s("password")
    if "register" in r:
      if "@" not in email or len(pw) < 6: return E(422, "Нужен email и пароль от 6 символов")
      if email in ACC: return E(409, "Пользователь с таким email уже зарегистрирован")
      ACC[email] = {"id": uid(), "email": email, "subscription": {
        "active": False, "source": "", "valid_until": None, "tier": "standard"}}
      PW[email], DEV[email] = pw, {}
    elif PW.get(email) != pw: return E(401, "Неверный email или пароль")
    t = secrets.token_hex(24)
    TOK[t] = email
    return 200, {"access_token": t, "user": ACC[email]}
  if not a: return E(404, "Не найдено") if p[:6] == "/auth/" else E(401, "Сессия истекла, войдите снова")
  sub, ds = a["subscription"], DEV[a["email"]]  # by client_id
  vip = sub["active"] and sub["tier"] == "vip"
  g = {"GET /me": a, "GET /subscription": sub, "GET /devices": list(ds.values()),
       "GET /servers": [dict(l, accessible=l["required_tier"] == "standard" or vip) for l in D["locations"]]}
  if r in g: return 200, g[r]
  if r == "POST /devices":
    d = ds.setdefault(s("client_id") or uid(), {"id": uid(), "platform": s("platform") or "android"})
    d["name"] = s("name") or "Android"
    return 200, d
  if r[:16] == "DELETE /devices/":
    for k, d in ds.items():
      if d["id"] == p[9:]: return 200, {"deleted": ds.pop(k) is d}
    return E(404, "Устройство не найдено")
  if r == "POST /promo":
    c = D["promo_codes"].get(s("code").upper())
    if not c: return E(404, "Промокод не найден")
    sub.update(active=True, source="promo", tier=c["tier"], valid_until=str(date.today() + timedelta(c["days"])))
    return 200, sub
  if r[:14] == "POST /servers/" and r[-10:] == "/provision":
    loc = {l["id"]: l for l in g["GET /servers"]}.get(p[9:-10])
    if not loc: return E(404, "Локация не найдена")
    if not sub["active"]: return E(402, "Нужна активная подписка")
    if not loc["accessible"]: return E(403, "Локация доступна только в VIP")
    host, port = loc["endpoint"].split(":")
    wl = loc["route_mode"] == "white_list"
    ls = [CONF % (host, x, a["id"]) for x in ((443, 8443, 2053) if wl else (port,))]
    return 200, {"server_id": loc["id"], "configuration": ls[0], "configurations": ls if wl else None}
  return E(404, "Не найдено")

class H(BaseHTTPRequestHandler):
  def log_message(self, *a): pass
  def go(self):
    raw, h = self.rfile.read(int(self.headers["Content-Length"] or 0)), self.headers["Authorization"] or ""
    with LOCK:
      try:
        b = json.loads(raw or b"{}")
        if type(b) != dict: raise ValueError
      except ValueError: st, body = E(400, "Некорректный запрос")
      else:
        a = h[:7] == "Bearer " and ACC.get(TOK.get(h[7:]))
        st, body = route(self.command, self.path, b, a, self.client_address[0])
      out = json.dumps(body, ensure_ascii=False).encode()
    self.send_response(st)
    self.send_header("Content-Type", "application/json; charset=utf-8")
    self.send_header("Content-Length", len(out))
    self.end_headers()
    self.wfile.write(out)
  do_GET = do_POST = do_DELETE = go

def probe(port):
  try: s = socket.create_server(("127.0.0.1", port))
  except OSError as e: return print("warning: probe port", port, e, flush=True)
  threading.Thread(target=lambda: [s.accept()[0].close() for _ in iter(int, 1)], daemon=True).start()

if __name__ == "__main__":
  port = int((sys.argv + ["8080"])[1])
  for l in D["locations"]:
    if l["available"]: probe(l["probe_port"])
  srv = ThreadingHTTPServer(("127.0.0.1", port), H)
  print("listening on 127.0.0.1:%d" % port, flush=True)
  srv.serve_forever()
