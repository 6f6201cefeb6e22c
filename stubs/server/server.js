// Stand-in for the app's socket.io message server and its app-list endpoint, which can't be had here.
"use strict";

const fs = require("fs");
const http = require("http");
const path = require("path");
const { Server } = require("socket.io");

const PORT = Number(process.env.PORT || 8321);
const APPS_FILE = path.join(__dirname, "apps.json");

// ---- state (memory only) ----

function loadUsers() {
  const file = process.env.USERS;
  if (file === "") return [];
  const text = fs.readFileSync(file || path.join(__dirname, "users.json"), "utf8");
  return JSON.parse(text).map((u) => ({ ...u, user_id: String(u.user_id), online: u.online === true }));
}

const users = loadUsers();
let nextId = users.reduce((max, u) => Math.max(max, Number(u.user_id) || 0), 0) + 1;

const byId = (id) => users.find((u) => u.user_id === String(id));
const str = (x) => (x === undefined || x === null ? "" : String(x));

function profile(u) {
  return {
    user_id: str(u.user_id),
    user_nickname: str(u.name),
    user_mobile: str(u.mobile_no),
    user_gender: str(u.user_gender),
    user_visible: str(u.visible),
    user_profile: str(u.user_profile),
  };
}

function entry(u) {
  const out = {};
  for (const k of ["user_id", "name", "mobile_no", "user_gender", "user_profile", "short_message", "latitude", "longitude"]) {
    out[k] = str(u[k]);
  }
  return out;
}

// ---- distance ----

function position(lat, lon) {
  const ok = (s) => s !== undefined && s !== null && String(s).trim() !== "" && Number.isFinite(Number(s));
  return ok(lat) && ok(lon) ? { lat: Number(lat), lon: Number(lon) } : null;
}

function haversineKm(a, b) {
  const rad = (d) => (d * Math.PI) / 180;
  const dLat = rad(b.lat - a.lat);
  const dLon = rad(b.lon - a.lon);
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(rad(a.lat)) * Math.cos(rad(b.lat)) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371 * Math.asin(Math.sqrt(h));
}

function sortByDistance(list, from) {
  if (!from) return list;
  const dist = (u) => {
    const p = position(u.latitude, u.longitude);
    return p ? haversineKm(from, p) : Infinity;
  };
  return list
    .map((u, i) => ({ u, i, d: dist(u) }))
    .sort((a, b) => (a.d === b.d ? a.i - b.i : a.d - b.d))
    .map((x) => x.u);
}

// ---- message handlers: each returns the answer object, or null for none ----

const handlers = {
  login(v, socket) {
    let user = users.find((u) => u.mobile_no === str(v.mobileno));
    if (!user) {
      user = {
        user_id: String(nextId++), name: "", mobile_no: str(v.mobileno), user_gender: "",
        user_profile: "", short_message: "", latitude: "", longitude: "", visible: "1", online: false,
      };
      users.push(user);
    }
    if (v.nickname !== undefined) user.name = str(v.nickname);
    if (v.gender !== undefined) user.user_gender = str(v.gender);
    socket.data.userId = user.user_id;
    return { type: "login", value: profile(user) };
  },

  find_nearbyuser(v, socket) {
    const user = v.user_id !== undefined ? byId(v.user_id) : undefined;
    if (user) {
      for (const k of ["name", "mobile_no", "user_profile", "user_gender", "latitude", "longitude", "short_message"]) {
        if (v[k] !== undefined) user[k] = str(v[k]);
      }
      user.online = true;
      socket.data.userId = user.user_id;
    }
    const senderId = v.user_id !== undefined ? str(v.user_id) : socket.data.userId;
    const sender = byId(senderId);
    const from = position(v.latitude, v.longitude) || (sender && position(sender.latitude, sender.longitude));
    const list = users.filter((u) => u.online === true && u.visible === "1" && u.user_id !== senderId);
    return { type: "find_nearbyuser", onlineUser: sortByDistance(list, from).map(entry) };
  },

  update_profile(v) {
    const user = byId(v.user_id);
    if (!user) return { type: "update_profile", value: {} };
    if (v.visible !== undefined) user.visible = str(v.visible);
    if (v.nickname !== undefined) user.name = str(v.nickname);
    if (v.gender !== undefined) user.user_gender = str(v.gender);
    return { type: "update_profile", value: profile(user) };
  },

  back(v) {
    const user = byId(v.user_id);
    if (user) user.online = false;
    return null;
  },

  find_alluser(v) {
    const list = users.filter((u) => u.visible === "1" && u.user_id !== str(v.user_id));
    return { type: "find_alluser", allUser: list.map(entry) };
  },
};

// ---- HTTP: anything socket.io doesn't take gets the app list ----

const httpServer = http.createServer((req, res) => {
  let apps = [];
  try {
    apps = JSON.parse(fs.readFileSync(APPS_FILE, "utf8"));
  } catch (err) {
    console.error("cannot read apps.json:", err.message);
  }
  res.writeHead(200, { "Content-Type": "application/json" });
  res.end(JSON.stringify({ status: "1", data: apps }));
});

const io = new Server(httpServer);

io.on("connection", (socket) => {
  socket.on("message", (raw) => {
    let msg = raw;
    if (typeof raw === "string") {
      try {
        msg = JSON.parse(raw);
      } catch {
        return;
      }
    }
    if (!msg || typeof msg !== "object") return;
    const handler = Object.prototype.hasOwnProperty.call(handlers, msg.type) ? handlers[msg.type] : null;
    if (!handler) return;
    const v = msg.value && typeof msg.value === "object" ? msg.value : {};
    const answer = handler(v, socket);
    if (answer) socket.emit("message", answer);
  });
});

httpServer.listen(PORT, "127.0.0.1", () => {
  console.log(`stub server listening on ${PORT}`);
});
