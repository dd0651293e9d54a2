/*
 * Stand-in for the game server's state and rules (a game's server is not rebuilt here): lords,
 * their cities, buildings, troops and events, kept in memory. Each answer is made from what was
 * sent and what is held; the keys and shapes are those that the app's net/PacketRecv reads.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Game {
	public static final String WORLD_NAME = "Stand-in world";
	public static final String WORLD_ID = "standin";
	/** Lost troops revived for one gem (CHAR's REV). */
	public static final int REVIVE_RATIO = 50;
	private static final org.codehaus.jackson.map.ObjectMapper JSON = new org.codehaus.jackson.map.ObjectMapper();

	/** A lord: a player's character, tied to the device keys that logged in with it. */
	public static class Lord {
		public int id, race, gender, rank, point, token, reputation;
		public String name, password;
		public final List<City> cities = new ArrayList<City>();
		/** Items as the app lists them: T, NA, DE, IC, FU (what using it does, JSON) and N. */
		public final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		/** Researched techs by type, with their levels. */
		public final Map<String, Integer> techs = new LinkedHashMap<String, Integer>();
		public final List<Research> researches = new ArrayList<Research>();
		/** Marks on the world map: NA, X, Y. */
		public final List<Map<String, Object>> marks = new ArrayList<Map<String, Object>>();
		public final List<March> marches = new ArrayList<March>();
		/** Reports as FI maps, newest first; a fight's report stands in both lords' lists. */
		public final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
		/** Other lords by name: 0 friend, 1 enemy. */
		public final Map<String, Integer> relations = new LinkedHashMap<String, Integer>();
		/** The alliance the lord belongs to or applied to, or null, and the rank there (-1 applicant, 40 leader). */
		public String group;
		public int groupRank;
		public String title = "";
		/** Notices for the lord's next answer: 21 a new report, 22 a new personal message. */
		public final List<Integer> notices = new ArrayList<Integer>();
		/** A question the lord is to answer (ERR 11), and the last answer (CONFIRM). */
		public String confirm, confirmed;
		/** Until when (ms) the lord may not log in, or not write. */
		public long bannedUntil, silencedUntil;
		/** The stock account: its gems, what it holds by type, and the open orders by market. */
		public double stockPoint;
		public final Map<String, Integer> holdings = new LinkedHashMap<String, Integer>();
		public final Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();

		Map<String, Object> toChar(City current) {
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("ID", id);
			c.put("NA", name);
			c.put("PT", point);
			c.put("TO", token);
			c.put("WO", race);
			c.put("GE", gender);
			c.put("R", rank);
			c.put("RE", reputation);
			c.put("CID", current == null ? 0 : current.id);
			c.put("GCID", cities.isEmpty() ? 0 : cities.get(0).id);
			c.put("RA", title);
			if (group != null) {
				c.put("GN", group);
				c.put("GR", groupRank);
				c.put("GRN", rankName(groupRank));
			}
			c.put("REV", REVIVE_RATIO);
			for (String k : new String[] {"HP", "MP"}) {
				c.put(k, 100);
				c.put(k + "_ADD", 10);
				c.put(k + "_MAX", 100);
			}
			for (String k : new String[] {"ATT", "DEF", "SPD"}) {
				c.put(k, 1);
				c.put(k + "_EXP", 0);
				c.put(k + "_NEXT", 100);
			}
			return c;
		}
	}

	/** A city on the world map with its buildings and stores. */
	public static class City {
		public int id, x, y, level = 1, layout, gold = 3000, food = 3000;
		public String name, type = "";
		public Lord owner;
		public final List<Map<String, Object>> buildings = new ArrayList<Map<String, Object>>();
		public final List<Event> events = new ArrayList<Event>();
		/** Troops in training, in the order each building trains them. */
		public final List<Recruit> recruits = new ArrayList<Recruit>();
		public final List<Map<String, Object>> troops = new ArrayList<Map<String, Object>>();

		Map<String, Object> toCity() {
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("CID", id);
			c.put("NA", name);
			c.put("X", x);
			c.put("Y", y);
			c.put("L", level);
			c.put("CL", layout);
			c.put("T", type);
			return c;
		}
	}

	/** A building changing level: it ends at its time, or when accelerated. */
	public static class Event {
		public int id;
		public Map<String, Object> building;
		public int from, to;
		public long start, end;

		Map<String, Object> toEB() {
			Map<String, Object> e = new LinkedHashMap<String, Object>(building);
			e.put("EID", id);
			e.put("FL", from);
			e.put("TL", to);
			e.put("TR", (int) Math.max(0, (end - System.currentTimeMillis() + 999) / 1000));
			e.put("TT", (int) ((end - start) / 1000));
			return e;
		}
	}

	/** N troops of one type that a building trains; its end follows the one before it. */
	public static class Recruit {
		public int id, building, n, seconds;
		public String type;
		public long end;
	}

	/** A tech that a city researches up to a level. */
	public static class Research {
		public int city, level;
		public String type;
		public long end;
	}

	/** An army on its way from a city to a place, with what it carries. */
	public static class March {
		public int id, mode, from, x, y, gold, food;
		public Lord lord;
		public City target;
		public Map<String, Object> army;
		public long start, end;

		/** The report of this march: result, troops sent and left on each side, goods carried. */
		Map<String, Object> report(int result, Map<String, Object> sent, Map<String, Object> left, int rounds) {
			Map<String, Object> r = new LinkedHashMap<String, Object>(toFA());
			City home = home();
			r.put("ST", end > System.currentTimeMillis() ? 1 : 0);
			r.put("RES", result);
			r.put("RT", System.currentTimeMillis() / 1000);
			r.put("FW", lord.race);
			r.put("TW", lord.race);
			r.put("FID", home.id);
			r.put("FX", home.x);
			r.put("FY", home.y);
			r.put("TID", target == null ? 0 : target.id);
			r.put("TX", x);
			r.put("TY", y);
			r.put("AI", list(sent));
			r.put("AT", list(left));
			r.put("DI", "[]");
			r.put("DT", "[]");
			r.put("RO", rounds);
			r.put("BF", 0);
			r.put("GO", gold);
			r.put("FO", food);
			for (String k : new String[] {"REP", "ATT_EXP", "DEF_EXP", "SPD_EXP", "FLAG"}) {
				r.put(k, 0);
			}
			r.put("FU", lord.name);
			r.put("TU", target == null ? "" : target.owner.name);
			return r;
		}

		/** A troop list as report text: [{"T": type, "N": count}, ...], the types that have any. */
		static String list(Map<String, Object> army) {
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : army.entrySet()) {
				if ((Integer) e.getValue() <= 0) {
					continue;
				}
				Map<String, Object> t = new LinkedHashMap<String, Object>();
				t.put("T", e.getKey());
				t.put("N", e.getValue());
				list.add(t);
			}
			return json(list);
		}

		/** The city the march set out from (the lord's first city if that one is gone). */
		City home() {
			for (City c : lord.cities) {
				if (c.id == from) {
					return c;
				}
			}
			return lord.cities.get(0);
		}

		/** Brings the goods the march carries and the troops given back to its city. */
		void comeHome(Map<String, Object> troops) {
			City home = home();
			home.gold += gold;
			home.food += food;
			for (Map.Entry<String, Object> e : troops.entrySet()) {
				addTroops(home, e.getKey(), (Integer) e.getValue());
			}
		}

		Map<String, Object> toFA() {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("EID", id);
			f.put("MO", mode);
			f.put("AID", lord.id);
			f.put("DID", target == null ? 0 : target.owner.id);
			f.put("FC", home().name);
			f.put("TC", target == null ? "(" + x + "," + y + ")" : target.name);
			f.put("TR", (int) Math.max(0, (end - System.currentTimeMillis() + 999) / 1000));
			return f;
		}
	}

	/** How many rows one page of a list holds (QRL, QML, GL). */
	static final int PAGE = 5;

	/** Answers the page of rows that the request's cursor C names, under key, with the next cursor ("" at the end). */
	static void page(List<Object> rows, String key, Map<String, Object> req, Map<String, Object> res) {
		int from = req.get("C") == null ? 0 : Integer.parseInt(str(req, "C"));
		res.put(key, rows.subList(from, Math.min(from + PAGE, rows.size())));
		res.put("C", from + PAGE < rows.size() ? String.valueOf(from + PAGE) : "");
	}

	static String json(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An alliance of lords of one world. */
	public static class Group {
		public String name, description = "", broadcast = "";
		public int world;
	}

	static String rankName(int rank) {
		return rank < 0 ? "Applicant" : new String[] {"Member", "Captain", "Colonel", "General", "Commander"}[Math.min(rank / 10, 4)];
	}

	/** A poll: its question, options with their votes, and the lords that voted. */
	public static class Poll {
		public int id, points;
		public String question;
		public final List<String> options = new ArrayList<String>();
		public final List<Integer> votes = new ArrayList<Integer>();
		public final java.util.Set<Integer> voters = new java.util.HashSet<Integer>();
		public long start, end;

		/** As a lord sees it: the tally once the lord has voted, or always for an admin. */
		Map<String, Object> toPoll(Lord lord, boolean admin) {
			boolean tally = admin || voters.contains(lord.id);
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("ID", id);
			p.put("Q", question);
			List<Object> o = new ArrayList<Object>();
			int total = 0;
			for (int i = 0; i < options.size(); i++) {
				Map<String, Object> option = new LinkedHashMap<String, Object>();
				option.put("T", options.get(i));
				option.put("V", tally ? votes.get(i) : 0);
				total += votes.get(i);
				o.add(option);
			}
			p.put("O", o);
			p.put("C", tally ? total : 0);
			return p;
		}
	}

	/**
	 * The shop: TY 1 powerups, 2 potions, 3 chests for gems; 4 services for tokens. FU is what the
	 * bought item does when used; a service (no FU) is done at once with the EX it was bought with.
	 */
	static final Object[][] SHOP = {
		{1, 20, "att_boost", 24, "Attack boost", "Attack +10% for a day.", "i_att1", "{\"att\":10}"},
		{2, 5, "hp_potion", 0, "Health potion", "Gives back 50 health.", "i_hp1", "{\"hp\":50}"},
		{3, 10, "gold_chest", 0, "Gold chest", "1000 gold for the city.", "i_gold_chest1", "{\"gold\":1000}"},
		{3, 30, "city_move", 0, "City move", "Moves your city to another place.", "i_city_move1", "{\"c_move\":0}"},
		{4, 1, "rename", 0, "New name", "Gives your lord a new name.", "i_change", null},
		{4, 1, "title", 0, "Title", "Gives your lord a title.", "i_jewel_key", null},
	};

	/** What one UC stands for: the device that logged in with it, once it has. */
	static class Session {
		String device;
	}

	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final Map<String, Lord> mDevices = new HashMap<String, Lord>();
	public final List<Lord> lords = new ArrayList<Lord>();
	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	public final List<Poll> polls = new ArrayList<Poll>();
	/** Every message sent, oldest first: ID, CH, NA (sender), UID (sender's id), RN and RID (a personal message's recipient), G (the group's), ST (s), CO. */
	public final List<Map<String, Object>> mails = new ArrayList<Map<String, Object>>();
	public final List<City> cities = new ArrayList<City>();
	/** Every request in the order it came, with its OP. */
	public final List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>();
	private int mNextId = 1;
	/** How long a building takes to go up one level, in seconds; downgrades take half. */
	public int buildSeconds = 60;

	/** Forgets the sessions, as a server does when they expire. */
	public synchronized void expireSessions() {
		mSessions.clear();
	}

	/** Forgets everything, as a server freshly started. */
	public synchronized void reset() {
		mSessions.clear();
		mDevices.clear();
		lords.clear();
		cities.clear();
		mails.clear();
		groups.clear();
		polls.clear();
		requests.clear();
		mNextId = 1;
		buildSeconds = 60;
	}

	/** The server's load in percent, from the lords it holds. */
	public synchronized int load() {
		return Math.min(100, lords.size());
	}

	/** The requests of one OP that came so far. */
	public synchronized List<Map<String, Object>> sent(String op) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> req : requests) {
			if (op.equals(req.get("OP"))) {
				list.add(req);
			}
		}
		return list;
	}

	public synchronized Lord lord(String name) {
		for (Lord lord : lords) {
			if (lord.name.equalsIgnoreCase(name)) {
				return lord;
			}
		}
		return null;
	}

	/** A new lord with one city, as a registration makes it. */
	public synchronized Lord newLord(String name, String password, int race, int gender) {
		Lord lord = new Lord();
		lord.id = lords.size() + 1;
		lord.name = name;
		lord.password = password;
		lord.race = race;
		lord.gender = gender;
		lords.add(lord);
		City city = new City();
		city.id = 100 + lord.id;
		city.name = name;
		city.owner = lord;
		city.x = 10 + 7 * lord.id;
		city.y = 10 + 5 * lord.id;
		city.layout = race == 2 ? 2 : 0;
		lord.cities.add(city);
		cities.add(city);
		building(city, "cityhall", 1, 2, 2);
		item(lord, "city_move", "City move", "Moves your city to another place.", "i_city_move1", "{\"c_move\":0}", 1);
		item(lord, "gold_chest", "Gold chest", "1000 gold for the city.", "i_gold_chest1", "{\"gold\":1000}", 1);
		return lord;
	}

	/** Gives the lord n more of an item. */
	public void item(Lord lord, String type, String name, String desc, String icon, String func, int n) {
		Map<String, Object> item = find(lord.items, "T", type);
		if (item == null) {
			item = new LinkedHashMap<String, Object>();
			item.put("T", type);
			item.put("NA", name);
			item.put("DE", desc);
			item.put("IC", icon);
			item.put("FU", func);
			item.put("N", 0);
			lord.items.add(item);
		}
		item.put("N", (Integer) item.get("N") + n);
	}

	public Map<String, Object> building(City city, String type, int level, int x, int y) {
		Map<String, Object> b = new LinkedHashMap<String, Object>();
		b.put("BID", mNextId++);
		b.put("T", type);
		b.put("L", level);
		b.put("X", x);
		b.put("Y", y);
		city.buildings.add(b);
		return b;
	}

	synchronized Map<String, Object> handle(String op, Map<String, Object> req) {
		req.put("OP", op);
		requests.add(req);
		Session session = mSessions.get(req.get("UC"));
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		boolean login = java.util.Arrays.asList("HS", "IN", "REG", "BIND").contains(op);
		if (session == null && !login) {
			// A session this server does not know (it expired): a new one, and the app logs in again.
			res.put("UC", newSession(null));
			return res;
		}
		// A request that overtook its session's login waits for it a while.
		for (int i = 0; i < 50 && !login && session.device == null; i++) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Lord lord = session == null ? null : mDevices.get(session.device);
		if (lord != null) {
			arrive(lord);
		}
		switch (op) {
		case "HS":
			res.put("UC", newSession(null));
			break;
		case "IN":
			if (session == null) {
				// A session this server has forgotten: the device logs in under it again.
				session = new Session();
				mSessions.put(str(req, "UC"), session);
			}
			session.device = (String) req.get("I");
			notifyAll();
			lord = mDevices.get(session.device);
			if (lord == null) {
				res.put("ERR", error(10, "Welcome", "Create your lord or bind an existing one."));
			} else if (lord.bannedUntil > System.currentTimeMillis()) {
				res.put("ERR", error(0, "Banned", "Your lord may not play for now."));
			} else {
				City city = lord.cities.isEmpty() ? null : lord.cities.get(0);
				res.put("CHAR", lord.toChar(city));
				res.put("CITY", cityList(lord));
				res.put("ITEM", lord.items);
				techState(lord, res);
			}
			break;
		case "REG":
			if (lord(str(req, "NA")) != null) {
				res.put("ERR", error(0, null, "The name " + str(req, "NA") + " is taken."));
			} else {
				lord = newLord(str(req, "NA"), str(req, "PASS"), num(req, "WO"), num(req, "GE"));
				mDevices.put(session.device, lord);
				res.put("UC", newSession(session.device));
			}
			break;
		case "BIND":
			Lord bound = lord(str(req, "NA"));
			if (bound == null || !bound.password.equals(req.get("PASS"))) {
				res.put("ERR", error(0, null, "Wrong name or password."));
			} else {
				mDevices.put(session.device, bound);
				res.put("UC", newSession(session.device));
			}
			break;
		case "QC":
			City city = city(lord, req);
			if (city != null) {
				cityState(city, res);
			}
			break;
		case "BN":
		case "BU":
		case "BD":
		case "BB":
		case "BA":
		case "BC":
		case "TN":
		case "TC":
		case "TA":
		case "TD":
			city = city(lord, req);
			if (city != null) {
				if (op.startsWith("B")) {
					build(op, city, req);
				} else {
					train(op, city, req);
				}
				cityState(city, res);
			}
			break;
		case "RU":
		case "RC":
			city = city(lord, req);
			if (city != null) {
				research(op, lord, city, str(req, "T"));
			}
			// Falls through: the techs as they now stand.
		case "QT":
			if (lord != null) {
				techState(lord, res);
			}
			break;
		case "IU":
			city = city(lord, req);
			Map<String, Object> item = find(lord.items, "T", req.get("T"));
			if (city == null || item == null || (Integer) item.get("N") < num(req, "N")) {
				res.put("ERR", error(0, null, "You have no such item."));
				break;
			}
			item.put("N", (Integer) item.get("N") - num(req, "N"));
			String func = (String) item.get("FU");
			if (func.contains("c_move")) {
				city.x = num(req, "X");
				city.y = num(req, "Y");
				res.put("CITY", cityList(lord));
			} else if (func.contains("gold")) {
				city.gold += 1000 * num(req, "N");
				cityState(city, res);
			}
			res.put("ITEM", lord.items);
			break;
		case "QM":
			List<Object> blocks = new ArrayList<Object>();
			for (Object o : (List<?>) req.get("PT")) {
				Map<?, ?> pt = (Map<?, ?>) o;
				blocks.add(Collections.singletonMap("MAP", block((Integer) pt.get("X"), (Integer) pt.get("Y"))));
			}
			res.put("PT", blocks);
			break;
		case "QU":
			for (Lord l : lords) {
				if (l.id == num(req, "UID")) {
					Map<String, Object> u = new LinkedHashMap<String, Object>();
					u.put("ID", l.id);
					u.put("NA", l.name);
					u.put("RA", l.title);
					u.put("RE", l.reputation);
					u.put("GE", l.gender);
					res.put("MU", u);
				}
			}
			break;
		case "UMQ":
			res.put("UM", lord.marks);
			break;
		case "UMU":
			Map<String, Object> mark = null;
			for (Map<String, Object> m : lord.marks) {
				if (m.get("X").equals(req.get("X")) && m.get("Y").equals(req.get("Y"))) {
					mark = m;
				}
			}
			int act = num(req, "ACT");
			if (act == 2) {
				lord.marks.clear();
			} else if (act == 1) {
				lord.marks.remove(mark);
			} else if (mark != null) {
				mark.put("NA", req.get("NA"));
			} else {
				mark = new LinkedHashMap<String, Object>();
				mark.put("NA", req.get("NA"));
				mark.put("X", req.get("X"));
				mark.put("Y", req.get("Y"));
				lord.marks.add(mark);
			}
			res.put("UM", lord.marks);
			break;
		case "FN":
			city = city(lord, Collections.singletonMap("CID", req.get("FC")));
			if (city == null) {
				res.put("ERR", error(0, null, "No such city."));
				break;
			}
			march(lord, city, req);
			res.put("FA", marches(lord));
			cityState(city, res);
			res.keySet().retainAll(java.util.Arrays.asList("FA", "RC", "AR"));
			break;
		case "QRL":
			if (Boolean.TRUE.equals(req.get("ACTIVE"))) {
				res.put("FAL", marches(lord));
				res.put("C", "");
				break;
			}
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> r : lord.reports) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (String k : new String[] {"EID", "AID", "DID", "FC", "TC", "RT", "MO"}) {
					row.put(k, r.get(k));
				}
				rows.add(row);
			}
			page(rows, "FRL", req, res);
			break;
		case "QF":
			if (req.get("EID") == null) {
				res.put("FA", marches(lord));
				break;
			}
			Map<String, Object> report = find(lord.reports, "EID", req.get("EID"));
			for (March m : lord.marches) {
				if (m.id == num(req, "EID")) {
					report = m.report(0, m.army, m.army, 0);
				}
			}
			if (report != null) {
				res.put("FI", report);
			}
			break;
		case "FD":
			for (Object id : (List<?>) req.get("IDS")) {
				lord.reports.remove(find(lord.reports, "EID", ((Number) id).intValue()));
			}
			break;
		case "FC":
			for (March m : new ArrayList<March>(lord.marches)) {
				if (m.id == num(req, "EID")) {
					lord.marches.remove(m);
					m.comeHome(m.army);
					report = m.report(0, m.army, m.army, 0);
					report.put("ST", 0);
					lord.reports.add(0, report);
					res.put("FC", report);
					res.put("FA", marches(lord));
				}
			}
			break;
		case "FR":
			report = find(lord.reports, "EID", req.get("EID"));
			city = city(lord, req);
			int side = report == null ? 0 : lord.id == (Integer) report.get("AID") ? 1 : 2;
			if (city == null || side == 0 || ((Integer) report.get("FLAG") & side) != 0) {
				res.put("ERR", error(0, null, "Nothing to revive."));
				break;
			}
			Map<String, Integer> lost = lost(report, side == 1 ? "AI" : "DI", side == 1 ? "AT" : "DT");
			int loss = 0;
			for (int n : lost.values()) {
				loss += n;
			}
			int cost = Math.min(1000, loss / REVIVE_RATIO + 1);
			if (lord.point < cost) {
				res.put("ERR", error(0, null, "You need " + cost + " gems."));
				break;
			}
			lord.point -= cost;
			for (Map.Entry<String, Integer> e : lost.entrySet()) {
				addTroops(city, e.getKey(), e.getValue());
			}
			report.put("FLAG", (Integer) report.get("FLAG") | side);
			res.put("CHAR", lord.toChar(city));
			cityState(city, res);
			res.keySet().retainAll(java.util.Arrays.asList("CHAR", "RC", "AR"));
			break;
		case "MS":
			int ch = num(req, "CH");
			Lord to = ch == 4 ? lord(str(req, "NA")) : null;
			if (ch == 4 && to == null) {
				res.put("ERR", error(0, null, "There is no lord named " + str(req, "NA") + "."));
			} else if (ch == 1 && lord.group == null) {
				res.put("ERR", error(0, null, "You are in no alliance."));
			} else if (ch == 3 && lord.rank < 100 || ch != 1 && ch != 2 && ch != 3 && ch != 4
					|| lord.silencedUntil > System.currentTimeMillis()) {
				res.put("ERR", error(0, null, "You cannot write here."));
			} else {
				post(lord, ch, to, str(req, "CO"));
			}
			break;
		case "QML":
			List<Object> box = new ArrayList<Object>();
			for (int i = mails.size() - 1; i >= 0; i--) {
				Map<String, Object> mail = mails.get(i);
				Object partner = lord.id == (Integer) mail.get("UID") ? mail.get("RID") : mail.get("UID");
				boolean mine = lord.id == (Integer) mail.get("UID") || Integer.valueOf(lord.id).equals(mail.get("RID"));
				int want = num(req, "CH");
				boolean personal = (Integer) mail.get("CH") == 4 && mine
						&& (want == 0 || want == 4 && partner.equals(req.get("UID")));
				if (personal || want == (Integer) mail.get("CH") && want != 4 && (want != 1 || mail.get("G") != null && mail.get("G").equals(lord.group))) {
					Map<String, Object> row = new LinkedHashMap<String, Object>(mail);
					row.put("UID", personal ? partner : mail.get("UID"));
					box.add(row);
				}
			}
			page(box, "MR", req, res);
			break;
		case "UR":
			if (req.get("RE") == null) {
				lord.relations.remove(str(req, "NA"));
			} else if (lord(str(req, "NA")) == null) {
				res.put("ERR", error(0, null, "There is no lord named " + str(req, "NA") + "."));
			} else {
				lord.relations.put(lord(str(req, "NA")).name, num(req, "RE"));
			}
			// fall through: both answer the relations
		case "URQ":
			res.put("UR", json(lord.relations));
			break;
		case "GN":
			if (lord.group != null || str(req, "NA") == null || str(req, "NA").trim().isEmpty() || groups.containsKey(str(req, "NA"))) {
				res.put("ERR", error(0, null, "You cannot found this alliance."));
				break;
			}
			found(lord, str(req, "NA"));
			res.put("CHAR", lord.toChar(null));
			break;
		case "GL":
			List<Object> list = new ArrayList<Object>();
			for (Group g : groups.values()) {
				if (req.get("NA") == null || g.name.toLowerCase().contains(str(req, "NA").toLowerCase())) {
					list.add(groupView(g));
				}
			}
			page(list, "GL", req, res);
			break;
		case "GV":
			if (groups.containsKey(str(req, "NA"))) {
				res.put("GV", groupView(groups.get(str(req, "NA"))));
			}
			break;
		case "GJ":
			if (lord.group == null && groups.containsKey(str(req, "NA"))) {
				lord.group = str(req, "NA");
				lord.groupRank = -1;
			}
			res.put("CHAR", lord.toChar(null));
			break;
		case "GQ":
			lord.group = null;
			res.put("CHAR", lord.toChar(null));
			break;
		case "GI":
			if (lord.group != null && lord.groupRank >= 40) {
				Group g = groups.get(lord.group);
				g.description = req.get("DE") == null ? g.description : str(req, "DE");
				g.broadcast = req.get("BC") == null ? g.broadcast : str(req, "BC");
				res.put("GV", groupView(g));
			}
			break;
		case "GR":
		case "GK":
		case "GP":
			for (Lord member : members(lord.group)) {
				boolean applicant = member.groupRank < 0;
				if (op.equals("GP") ? applicant && lord.groupRank >= 30
						: member.id == num(req, "ID") && member != lord && lord.groupRank >= (applicant ? 10 : 30)) {
					if (op.equals("GR")) {
						member.groupRank = Math.min(num(req, "RA"), lord.groupRank);
						if (member.groupRank == lord.groupRank) {
							lord.groupRank = 30;
						}
					} else {
						member.group = null;
					}
				}
			}
			// fall through: each answers the members
		case "GM":
			List<Object> gm = new ArrayList<Object>();
			for (Lord member : members(lord.group)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("ID", member.id);
				m.put("NA", member.name);
				m.put("GR", member.groupRank);
				m.put("GRN", rankName(member.groupRank));
				m.put("RE", member.reputation);
				m.put("RA", "");
				gm.add(m);
			}
			res.put("GM", gm);
			res.put("CHAR", lord.toChar(null));
			break;
		case "QTU":
			List<Lord> ranked = new ArrayList<Lord>(lords);
			final boolean wealth = "-point".equals(req.get("KEY"));
			ranked.sort((a, b) -> wealth ? b.point - a.point : b.reputation - a.reputation);
			List<Object> top = new ArrayList<Object>();
			for (Lord l : ranked) {
				Map<String, Object> t = new LinkedHashMap<String, Object>();
				t.put("W", l.race);
				t.put("NA", l.name);
				t.put("G", l.group == null || l.groupRank < 0 ? "" : l.group);
				t.put("RA", "");
				t.put("RE", wealth ? l.point : l.reputation);
				top.add(t);
			}
			res.put("TOP", top);
			break;
		case "QS":
			List<Object> shop = new ArrayList<Object>();
			for (Object[] row : SHOP) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				String[] keys = {"TY", "P", "T", "TI", "NA", "DE", "IC"};
				for (int i = 0; i < keys.length; i++) {
					entry.put(keys[i], row[i]);
				}
				shop.add(entry);
			}
			res.put("SHOP", shop);
			res.put("POINT", lord.point);
			res.put("TOKEN", lord.token);
			break;
		case "IB":
			Object[] ware = null;
			for (Object[] row : SHOP) {
				ware = row[2].equals(req.get("T")) ? row : ware;
			}
			int n = num(req, "N");
			boolean tokens = ware != null && (Integer) ware[0] == 4;
			int price = ware == null ? 0 : (Integer) ware[1] * n;
			if (ware == null || n <= 0 || (tokens ? lord.token : lord.point) < price) {
				res.put("ERR", error(0, null, "You cannot pay for this."));
				break;
			}
			if (ware[2].equals("rename") && (str(req, "EX") == null || str(req, "EX").isEmpty() || lord(str(req, "EX")) != null)) {
				res.put("ERR", error(0, null, "That name is empty or taken."));
				break;
			}
			if (tokens) {
				lord.token -= price;
			} else {
				lord.point -= price;
			}
			if (ware[7] != null) {
				item(lord, (String) ware[2], (String) ware[4], (String) ware[5], (String) ware[6], (String) ware[7], n);
			} else if (ware[2].equals("rename")) {
				lord.name = str(req, "EX");
			} else if (ware[2].equals("title")) {
				lord.title = str(req, "EX");
			}
			res.put("ITEM", lord.items);
			res.put("POINT", lord.point);
			res.put("TOKEN", lord.token);
			res.put("CHAR", lord.toChar(null));
			break;
		case "QP":
		case "QPA":
			res.put("POLLS", polls(lord, op.equals("QPA") && lord.rank >= 100));
			break;
		case "PN":
			for (Poll poll : polls) {
				if (poll.id == num(req, "QID") && poll.voters.add(lord.id)) {
					poll.votes.set(num(req, "SEL"), poll.votes.get(num(req, "SEL")) + 1);
				}
			}
			res.put("POLLS", polls(lord, false));
			break;
		case "UD":
			lords.remove(lord);
			cities.removeAll(lord.cities);
			mDevices.values().remove(lord);
			break;
		case "BINDPASS":
			lord.password = str(req, "PASS");
			break;
		case "AQ":
		case "AN":
		case "AP":
			if (lord.rank < 100) {
				res.put("ERR", error(0, null, "Only an admin may do this."));
			} else if (op.equals("AP")) {
				Poll poll = null;
				for (Poll p : polls) {
					poll = p.id == num(req, "ID") ? p : poll;
				}
				if (poll == null) {
					poll = poll(str(req, "Q"), 0);
				}
				poll.question = str(req, "Q");
				poll.options.clear();
				poll.votes.clear();
				for (String o : str(req, "O").split("\n")) {
					if (!o.trim().isEmpty()) {
						poll.options.add(o.trim());
						poll.votes.add(0);
					}
				}
				poll.points = num(req, "P");
				poll.start = ((Number) req.get("ST")).longValue();
				poll.end = ((Number) req.get("ET")).longValue();
				res.put("POLLS", polls(lord, true));
			} else {
				Lord who = null;
				for (Lord l : lords) {
					if (op.equals("AQ") ? req.get("UID") != null ? l.id == num(req, "UID") : l.name.equalsIgnoreCase(str(req, "NA"))
							: l.id == num(req, "UID1")) {
						who = l;
					}
				}
				if (who == null) {
					res.put("ERR", error(0, null, "No such lord."));
				} else if (op.equals("AN")) {
					administer(who, str(req, "ACT"), str(req, "VAL"), ((Number) req.get("TIME")).longValue(), num(req, "UID2"));
				} else {
					Map<String, Object> u = who.toChar(null);
					u.put("PASS", who.password);
					res.put("A_U", u);
					List<Object> owned = new ArrayList<Object>();
					for (City c : who.cities) {
						owned.add(c.toCity());
					}
					res.put("A_C", owned);
				}
			}
			break;
		case "SML":
			res.put("SML", markets());
			res.put("ST", new ArrayList<Object>(lord.orders.values()));
			res.put("SU", stockUser(lord));
			break;
		case "SMQ":
			market(lord, str(req, "ID"), res);
			break;
		case "SB":
			double bid = ((Number) req.get("P")).doubleValue();
			n = num(req, "N");
			Map<String, Object> order = new LinkedHashMap<String, Object>();
			order.put("ID", str(req, "ID"));
			order.put("NA", marketName(str(req, "ID")));
			order.put("ACT", bid > 0 ? 1 : 2);
			order.put("P", bid);
			order.put("N", n);
			order.put("D", 0);
			order.put("A", 0);
			order.put("T", 0);
			order.put("TT", System.currentTimeMillis());
			order.put("DE", (bid > 0 ? "Buy " : "Sell ") + n + " " + marketName(str(req, "ID")) + " at " + Math.abs(bid));
			lord.orders.put(str(req, "ID"), order);
			res.put("ST", new ArrayList<Object>(lord.orders.values()));
			market(lord, str(req, "ID"), res);
			break;
		case "SC":
			lord.orders.remove(str(req, "ID"));
			res.put("ST", new ArrayList<Object>(lord.orders.values()));
			market(lord, str(req, "ID"), res);
			break;
		case "ST":
			city = city(lord, req);
			if (city == null) {
				break;
			}
			transfer(lord, city, req);
			res.put("SU", stockUser(lord));
			res.put("POINT", lord.point);
			res.put("ITEM", lord.items);
			cityState(city, res);
			res.keySet().retainAll(java.util.Arrays.asList("SU", "POINT", "ITEM", "RC", "AR"));
			break;
		case "CN":
			city = city(lord, req);
			if (city != null) {
				city.name = str(req, "NA");
				res.put("CITY", cityList(lord));
			}
			break;
		case "CONFIRM":
			lord.confirmed = str(req, "VAL");
			lord.confirm = null;
			break;
		default:
			res.put("ERR", error(0, null, "Not supported: " + op));
		}
		if (lord != null && !login && !res.containsKey("ERR")) {
			if (lord.confirm != null) {
				res.put("ERR", error(11, null, lord.confirm));
			} else if (!lord.notices.isEmpty()) {
				res.put("ERR", error(lord.notices.remove(0), null, null));
			}
		}
		return res;
	}

	/** BN builds, BU/BD start a level change, BB removes, BA finishes and BC cancels an event. */
	private void build(String op, City city, Map<String, Object> req) {
		Map<String, Object> b = op.equals("BN") ? null : find(city.buildings, "BID", req.get("BID"));
		Event event = null;
		for (Event e : city.events) {
			if (req.get("EID") != null && e.id == num(req, "EID")) {
				event = e;
			}
		}
		switch (op) {
		case "BN":
			b = building(city, str(req, "T"), 0, num(req, "X"), num(req, "Y"));
			startEvent(city, b, 1, buildSeconds);
			break;
		case "BU":
			if (b != null) {
				startEvent(city, b, (Integer) b.get("L") + 1, buildSeconds);
			}
			break;
		case "BD":
			if (b != null) {
				startEvent(city, b, (Integer) b.get("L") - 1, buildSeconds / 2);
			}
			break;
		case "BB":
			city.buildings.remove(b);
			break;
		case "BA":
			if (event != null) {
				event.end = System.currentTimeMillis();
			}
			break;
		case "BC":
			if (event != null) {
				city.events.remove(event);
				if ((Integer) event.building.get("L") == 0) {
					city.buildings.remove(event.building);
				}
			}
			break;
		}
	}

	/** TN queues troops, TC cancels and TA finishes a queued recruit, TD dismisses for half the cost. */
	private void train(String op, City city, Map<String, Object> req) {
		Recruit recruit = null;
		for (Recruit r : city.recruits) {
			if (req.get("EID") != null && r.id == num(req, "EID")) {
				recruit = r;
			}
		}
		switch (op) {
		case "TN":
			Map<String, Object> troop = Data.row("select * from troop where type_id=?", str(req, "T"));
			recruit = new Recruit();
			recruit.id = mNextId++;
			recruit.building = num(req, "BID");
			recruit.type = str(req, "T");
			recruit.n = num(req, "N");
			recruit.seconds = Data.num(troop, "cost_time") * recruit.n;
			city.gold -= Data.num(troop, "cost_gold") * recruit.n;
			city.food -= Data.num(troop, "cost_food") * recruit.n;
			city.recruits.add(recruit);
			break;
		case "TC":
			city.recruits.remove(recruit);
			break;
		case "TA":
			if (recruit != null) {
				city.recruits.remove(recruit);
				addTroops(city, recruit.type, recruit.n);
			}
			break;
		case "TD":
			troop = Data.row("select * from troop where type_id=?", str(req, "T"));
			Map<String, Object> have = find(city.troops, "T", req.get("T"));
			int n = Math.min(num(req, "N"), have == null ? 0 : (Integer) have.get("N"));
			addTroops(city, str(req, "T"), -n);
			city.gold += Data.num(troop, "cost_gold") * n / 2;
			city.food += Data.num(troop, "cost_food") * n / 2;
			break;
		}
		queue(city);
	}

	/** Gives each building's first recruit its end, and each later one the end after it. */
	private static void queue(City city) {
		Map<Integer, Long> last = new HashMap<Integer, Long>();
		for (Recruit r : city.recruits) {
			Long before = last.get(r.building);
			if (before != null) {
				r.end = before + 1000L * r.seconds;
			} else if (r.end == 0) {
				r.end = System.currentTimeMillis() + 1000L * r.seconds;
			}
			last.put(r.building, r.end);
		}
	}

	public static void addTroops(City city, String type, int n) {
		Map<String, Object> have = find(city.troops, "T", type);
		if (have == null) {
			have = new LinkedHashMap<String, Object>();
			have.put("T", type);
			have.put("N", 0);
			city.troops.add(have);
		}
		have.put("N", (Integer) have.get("N") + n);
		if ((Integer) have.get("N") <= 0) {
			city.troops.remove(have);
		}
	}

	/** RU starts the research of the next level of a tech, RC stops it. */
	private void research(String op, Lord lord, City city, String type) {
		Research research = null;
		for (Research r : lord.researches) {
			if (r.type.equals(type)) {
				research = r;
			}
		}
		if (op.equals("RC")) {
			lord.researches.remove(research);
		} else if (research == null) {
			research = new Research();
			research.city = city.id;
			research.type = type;
			research.level = lord.techs.getOrDefault(type, 0) + 1;
			Map<String, Object> tech = Data.row("select * from tech where id=?", type + "." + research.level);
			research.end = System.currentTimeMillis() + 1000L * Data.num(tech, "cost_time");
			lord.researches.add(research);
		}
	}

	/** The lord's techs (TE) and the research under way (ER), ending what is due. */
	private static void techState(Lord lord, Map<String, Object> res) {
		List<Object> er = new ArrayList<Object>();
		for (java.util.Iterator<Research> it = lord.researches.iterator(); it.hasNext();) {
			Research r = it.next();
			if (r.end <= System.currentTimeMillis()) {
				it.remove();
				lord.techs.put(r.type, r.level);
				continue;
			}
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("CID", r.city);
			e.put("T", r.type);
			e.put("L", r.level);
			e.put("TR", (int) ((r.end - System.currentTimeMillis() + 999) / 1000));
			er.add(e);
		}
		List<Object> te = new ArrayList<Object>();
		for (Map.Entry<String, Integer> t : lord.techs.entrySet()) {
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("T", t.getKey());
			e.put("L", t.getValue());
			e.put("V", Data.row("select value from tech where id=?", t.getKey() + "." + t.getValue()).get("value"));
			te.add(e);
		}
		res.put("TE", te);
		res.put("ER", er);
	}

	/** Carries out an admin's action on a lord. */
	private void administer(Lord who, String act, String value, long seconds, int other) {
		switch (act) {
		case "BAN":
		case "BAN_REF":
			who.bannedUntil = System.currentTimeMillis() + 1000 * seconds;
			break;
		case "SILENCE":
			who.silencedUntil = System.currentTimeMillis() + 1000 * seconds;
			break;
		case "SET_TITLE":
			who.title = value;
			break;
		case "ADD_REP":
			who.reputation += Integer.parseInt(value.trim());
			break;
		case "ADD_TOKEN":
			who.token += Integer.parseInt(value.trim());
			break;
		case "ADD_GEM":
			who.point += Integer.parseInt(value.trim());
			break;
		case "RENAME":
			who.name = value;
			break;
		case "PASSWORD":
			who.password = value;
			break;
		case "CHANGE_WORLD":
			who.race = Integer.parseInt(value.trim());
			break;
		case "SWITCH_PHONE":
			for (Lord l : lords) {
				if (l.id == other) {
					for (Map.Entry<String, Lord> d : mDevices.entrySet()) {
						d.setValue(d.getValue() == who ? l : d.getValue() == l ? who : d.getValue());
					}
				}
			}
			break;
		}
	}

	/** The markets: gold and food, the troops of game.db (TY 2) and the shop's items (TY 1). */
	private static List<Object> markets() {
		List<Object> list = new ArrayList<Object>();
		for (String[] m : new String[][] {{"gold", "Gold", "1", "i_gold"}, {"food", "Food", "1", "i_food"},
				{"swordsman", "Swordsman", "2", "t_swordsman"}, {"bowman", "Bowman", "2", "t_bowman"},
				{"scout", "Scout", "2", "t_scout"}, {"catapult", "Catapult", "2", "t_catapult"},
				{"gold_chest", "Gold chest", "1", "i_gold_chest1"}, {"hp_potion", "Health potion", "1", "i_hp1"}}) {
			Map<String, Object> market = new LinkedHashMap<String, Object>();
			market.put("ID", m[0]);
			market.put("NA", m[1]);
			market.put("TY", Integer.parseInt(m[2]));
			market.put("IC", m[3]);
			list.add(market);
		}
		return list;
	}

	private static String marketName(String id) {
		for (Object m : markets()) {
			if (id.equals(((Map<?, ?>) m).get("ID"))) {
				return (String) ((Map<?, ?>) m).get("NA");
			}
		}
		return id;
	}

	/** SM (the prices and numbers of the market's orders), its best buy SB and sell SS, and SU. */
	private void market(Lord lord, String id, Map<String, Object> res) {
		List<Object> prices = new ArrayList<Object>(), numbers = new ArrayList<Object>();
		Map<String, Object> buy = null, sell = null;
		for (Lord l : lords) {
			Map<String, Object> o = l.orders.get(id);
			if (o == null) {
				continue;
			}
			double p = (Double) o.get("P");
			prices.add(Math.abs(p));
			numbers.add(o.get("N"));
			if (p > 0 && (buy == null || p > (Double) buy.get("P"))) {
				buy = o;
			}
			if (p < 0 && (sell == null || p > (Double) sell.get("P"))) {
				sell = o;
			}
		}
		Map<String, Object> sm = new LinkedHashMap<String, Object>();
		sm.put("P", prices);
		sm.put("N", numbers);
		sm.put("H", prices.size());
		res.put("SM", sm);
		// A side with no order is answered as an empty one (sell prices are negative), so that the
		// app shows that none stands there rather than the last one it was told of.
		for (Object[] side : new Object[][] {{"SB", buy, 0.0}, {"SS", sell, -0.0}}) {
			Map<String, Object> none = new LinkedHashMap<String, Object>();
			none.put("P", side[2]);
			none.put("N", 0);
			res.put((String) side[0], side[1] != null ? side[1] : none);
		}
		res.put("SU", stockUser(lord));
	}

	private static Map<String, Object> stockUser(Lord lord) {
		Map<String, Object> su = new LinkedHashMap<String, Object>();
		su.put("PT", lord.stockPoint);
		List<Object> held = new ArrayList<Object>();
		for (Map.Entry<String, Integer> h : lord.holdings.entrySet()) {
			Map<String, Object> t = new LinkedHashMap<String, Object>();
			t.put("T", h.getKey());
			t.put("N", h.getValue());
			held.add(t);
		}
		su.put("S", held);
		return su;
	}

	/** ST moves gems, gold, food, troops or items between the lord's city and account (+ in, - out), as far as there are. */
	private void transfer(Lord lord, City city, Map<String, Object> req) {
		if (req.get("PT") != null) {
			int n = num(req, "PT");
			n = Math.max(-(int) lord.stockPoint, Math.min(n, lord.point));
			lord.point -= n;
			lord.stockPoint += n;
		}
		for (String key : new String[] {"GO", "FO"}) {
			if (req.get(key) != null) {
				String type = key.equals("GO") ? "gold" : "food";
				int n = num(req, key);
				n = Math.max(-lord.holdings.getOrDefault(type, 0), Math.min(n, key.equals("GO") ? city.gold : city.food));
				if (key.equals("GO")) {
					city.gold -= n;
				} else {
					city.food -= n;
				}
				lord.holdings.merge(type, n, Integer::sum);
			}
		}
		for (String key : new String[] {"AR", "ITEM"}) {
			if (req.get(key) == null) {
				continue;
			}
			for (Map.Entry<?, ?> e : ((Map<?, ?>) req.get(key)).entrySet()) {
				String type = (String) e.getKey();
				Map<String, Object> have = find(key.equals("AR") ? city.troops : lord.items, "T", type);
				int n = ((Number) e.getValue()).intValue();
				n = Math.max(-lord.holdings.getOrDefault(type, 0), Math.min(n, have == null ? 0 : (Integer) have.get("N")));
				if (key.equals("AR")) {
					addTroops(city, type, -n);
				} else if (have != null) {
					have.put("N", (Integer) have.get("N") - n);
				}
				lord.holdings.merge(type, n, Integer::sum);
			}
		}
		lord.holdings.values().removeIf(v -> v <= 0);
	}

	/** A new poll with its options, open from now for the days given. */
	public synchronized Poll poll(String question, int days, String... options) {
		Poll p = new Poll();
		p.id = mNextId++;
		p.question = question;
		for (String o : options) {
			p.options.add(o);
			p.votes.add(0);
		}
		p.start = System.currentTimeMillis();
		p.end = p.start + days * 86400000L;
		polls.add(p);
		return p;
	}

	private List<Object> polls(Lord lord, boolean admin) {
		List<Object> list = new ArrayList<Object>();
		for (Poll p : polls) {
			list.add(p.toPoll(lord, admin));
		}
		return list;
	}

	/** A new alliance that the lord leads. */
	public synchronized Group found(Lord lord, String name) {
		Group g = new Group();
		g.name = name;
		g.world = lord.race;
		groups.put(name, g);
		lord.group = name;
		lord.groupRank = 40;
		return g;
	}

	/** The lords of an alliance, applicants included. */
	public synchronized List<Lord> members(String group) {
		List<Lord> list = new ArrayList<Lord>();
		for (Lord l : lords) {
			if (group != null && group.equals(l.group)) {
				list.add(l);
			}
		}
		return list;
	}

	private Map<String, Object> groupView(Group g) {
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		int reputation = 0, count = 0;
		String leader = "";
		for (Lord l : members(g.name)) {
			if (l.groupRank >= 0) {
				count++;
				reputation += l.reputation;
			}
			if (l.groupRank >= 40) {
				leader = l.name;
			}
		}
		v.put("NA", g.name);
		v.put("ON", leader);
		v.put("MN", count);
		v.put("MM", 50);
		v.put("RE", reputation);
		v.put("CN", 0);
		v.put("DE", g.description);
		v.put("BC", g.broadcast);
		v.put("W", g.world);
		return v;
	}

	/** Keeps a message of a lord on a channel (4: personal, to the lord named). */
	public synchronized void post(Lord from, int ch, Lord to, String text) {
		Map<String, Object> mail = new LinkedHashMap<String, Object>();
		mail.put("ID", mNextId++);
		mail.put("CH", ch);
		mail.put("NA", from.name);
		mail.put("UID", from.id);
		mail.put("G", from.group);
		mail.put("ST", System.currentTimeMillis() / 1000);
		mail.put("CO", text);
		if (to != null) {
			mail.put("RN", to.name);
			mail.put("RID", to.id);
			to.notices.add(22);
		}
		mails.add(mail);
	}

	/** The cells of the 10x10 block bx,by: the lords' cities in it, and one monsters' camp. */
	private List<Object> block(int bx, int by) {
		List<Object> cells = new ArrayList<Object>();
		boolean camp = true;
		for (City c : cities) {
			if (c.x / 10 == bx && c.y / 10 == by) {
				Map<String, Object> cell = new LinkedHashMap<String, Object>();
				cell.put("T", "@village");
				cell.put("NA", c.name);
				cell.put("CID", c.id);
				cell.put("L", c.level);
				cell.put("X", c.x);
				cell.put("Y", c.y);
				cell.put("UID", c.owner.id);
				cells.add(cell);
				camp &= c.x != bx * 10 + 3 || c.y != by * 10 + 6;
			}
		}
		if (camp) {
			String type = "mon" + (1 + (bx + by) % 2);
			Map<String, Object> cell = new LinkedHashMap<String, Object>();
			cell.put("T", type);
			cell.put("NA", "@" + type);
			cell.put("CID", 1000000 + bx * 1000 + by);
			cell.put("L", 1);
			cell.put("X", bx * 10 + 3);
			cell.put("Y", by * 10 + 6);
			cells.add(cell);
		}
		return cells;
	}

	/** Sends the army of FN out of the city. */
	private void march(Lord lord, City city, Map<String, Object> req) {
		Map<String, Object> army = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) req.get("AR")).entrySet()) {
			army.put((String) e.getKey(), ((Number) e.getValue()).intValue());
		}
		march(lord, city, num(req, "MO"), num(req, "X"), num(req, "Y"), num(req, "GO"), num(req, "FO"), army);
	}

	/**
	 * Sends an army with gold and food out of a city towards x,y, as far as the city has them; it
	 * takes 10 s a tile of the way.
	 */
	public synchronized March march(Lord lord, City city, int mode, int x, int y, int gold, int food, Map<String, Object> army) {
		March m = new March();
		m.id = mNextId++;
		m.lord = lord;
		m.mode = mode;
		m.from = city.id;
		m.x = x;
		m.y = y;
		for (City c : cities) {
			if (c.x == m.x && c.y == m.y) {
				m.target = c;
			}
		}
		m.gold = Math.min(gold, city.gold);
		m.food = Math.min(food, city.food);
		city.gold -= m.gold;
		city.food -= m.food;
		m.army = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : army.entrySet()) {
			Map<String, Object> have = find(city.troops, "T", e.getKey());
			int n = Math.min((Integer) e.getValue(), have == null ? 0 : (Integer) have.get("N"));
			addTroops(city, e.getKey(), -n);
			m.army.put(e.getKey(), n);
		}
		m.start = System.currentTimeMillis();
		m.end = m.start + 10000L * Math.max(1, Math.abs(m.x - city.x) + Math.abs(m.y - city.y));
		lord.marches.add(m);
		return m;
	}

	/**
	 * Ends the lord's marches that have arrived: a transport or reinforcement hands over what it
	 * brings, an attack fights one round against the city's troops (each side loses in the share
	 * of the other side's strength, from game.db's att and def), a robbery takes what the
	 * survivors carry, and the survivors go home. Both lords get the report.
	 */
	private void arrive(Lord lord) {
		for (March m : new ArrayList<March>(lord.marches)) {
			if (m.end > System.currentTimeMillis()) {
				continue;
			}
			lord.marches.remove(m);
			Map<String, Object> left = new LinkedHashMap<String, Object>(m.army);
			Map<String, Object> defence = new LinkedHashMap<String, Object>();
			Map<String, Object> defenceLeft = new LinkedHashMap<String, Object>();
			int result = 0, rounds = 0;
			if (m.target != null && (m.mode == 1 || m.mode == 2)) {
				m.target.gold += m.gold;
				m.target.food += m.food;
				m.gold = m.food = 0;
				if (m.mode == 2) {
					for (Map.Entry<String, Object> e : m.army.entrySet()) {
						addTroops(m.target, e.getKey(), (Integer) e.getValue());
					}
					left.clear();
				}
			} else if (m.target != null && m.mode >= 3 && m.mode <= 5) {
				for (Map<String, Object> t : m.target.troops) {
					defence.put((String) t.get("T"), t.get("N"));
				}
				double att = power(m.army, "att"), def = power(defence, "def");
				rounds = 1;
				result = att > def ? 1 : att < def ? 2 : 3;
				losses(left, def / Math.max(1, att + def));
				defenceLeft.putAll(defence);
				losses(defenceLeft, att / Math.max(1, att + def));
				for (Map.Entry<String, Object> e : defence.entrySet()) {
					addTroops(m.target, e.getKey(), (Integer) defenceLeft.get(e.getKey()) - (Integer) e.getValue());
				}
				if (m.mode == 4 && result == 1) {
					int carry = 0;
					for (Map.Entry<String, Object> e : left.entrySet()) {
						carry += Data.num(Data.row("select carry from troop where type_id=?", e.getKey()), "carry") * (Integer) e.getValue();
					}
					m.gold += Math.min(m.target.gold, carry / 2);
					m.food += Math.min(m.target.food, carry - carry / 2);
					m.target.gold -= Math.min(m.target.gold, carry / 2);
					m.target.food -= Math.min(m.target.food, carry - carry / 2);
				}
			}
			m.comeHome(left);
			Map<String, Object> report = m.report(result, m.army, left, rounds);
			report.put("DI", March.list(defence));
			report.put("DT", March.list(defenceLeft));
			if (!defence.isEmpty()) {
				// A round is [attacker entries, defender entries]; rounds follow each other.
				report.put("FD", "[[" + detail(m.army, left) + "],[" + detail(defence, defenceLeft) + "]]");
			}
			lord.reports.add(0, report);
			lord.notices.add(21);
			if (m.target != null && m.target.owner != lord) {
				m.target.owner.reports.add(0, report);
				m.target.owner.notices.add(21);
			}
		}
	}

	/** A round's entries [loss, attack, move], one per troop type in the list's order. */
	private static String detail(Map<String, Object> sent, Map<String, Object> left) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : sent.entrySet()) {
			int att = Data.num(Data.row("select att from troop where type_id=?", e.getKey()), "att");
			sb.append(sb.length() > 0 ? "," : "").append('[').append((Integer) e.getValue() - (Integer) left.get(e.getKey()))
					.append(',').append(att * (Integer) e.getValue()).append(",0]");
		}
		return sb.toString();
	}

	private static double power(Map<String, Object> army, String column) {
		double sum = 0;
		for (Map.Entry<String, Object> e : army.entrySet()) {
			sum += Data.num(Data.row("select " + column + " from troop where type_id=?", e.getKey()), column) * (Integer) e.getValue();
		}
		return sum;
	}

	/** Takes the share from each troop type, rounding the loss up. */
	private static void losses(Map<String, Object> army, double share) {
		for (Map.Entry<String, Object> e : army.entrySet()) {
			int n = (Integer) e.getValue();
			e.setValue(n - (int) Math.min(n, Math.ceil(n * share)));
		}
	}

	/** The troops of one side of a report that did not come back, by type. */
	private static Map<String, Integer> lost(Map<String, Object> report, String sentKey, String leftKey) {
		Map<String, Integer> lost = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> t : troops(report, sentKey)) {
			lost.put((String) t.get("T"), (Integer) t.get("N"));
		}
		for (Map<String, Object> t : troops(report, leftKey)) {
			lost.put((String) t.get("T"), lost.get(t.get("T")) - (Integer) t.get("N"));
		}
		return lost;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> troops(Map<String, Object> report, String key) {
		try {
			return JSON.readValue((String) report.get(key), List.class);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Object> marches(Lord lord) {
		List<Object> fa = new ArrayList<Object>();
		for (March m : lord.marches) {
			fa.add(m.toFA());
		}
		return fa;
	}

	private void startEvent(City city, Map<String, Object> b, int to, int seconds) {
		Event e = new Event();
		e.id = mNextId++;
		e.building = b;
		e.from = (Integer) b.get("L");
		e.to = to;
		e.start = System.currentTimeMillis();
		e.end = e.start + 1000L * seconds;
		city.events.add(e);
	}

	/** Ends the city's events whose time has come. */
	private static void settle(City city) {
		long now = System.currentTimeMillis();
		for (java.util.Iterator<Recruit> it = city.recruits.iterator(); it.hasNext();) {
			Recruit r = it.next();
			if (r.end <= now) {
				it.remove();
				addTroops(city, r.type, r.n);
			}
		}
		for (java.util.Iterator<Event> it = city.events.iterator(); it.hasNext();) {
			Event e = it.next();
			if (e.end <= now) {
				it.remove();
				if (e.to <= 0) {
					city.buildings.remove(e.building);
				} else {
					e.building.put("L", e.to);
				}
			}
		}
	}

	public static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
		for (Map<String, Object> m : list) {
			if (value != null && value.equals(m.get(key))) {
				return m;
			}
		}
		return null;
	}

	private String newSession(String device) {
		String uc;
		do {
			uc = Long.toString(Math.abs(new java.util.Random().nextLong()), 36);
		} while (uc.length() < 2 || mSessions.containsKey(uc));
		Session s = new Session();
		s.device = device;
		mSessions.put(uc, s);
		return uc;
	}

	/** The lord's city named by the request's CID. */
	private City city(Lord lord, Map<String, Object> req) {
		Number cid = (Number) req.get("CID");
		if (lord != null && cid != null) {
			for (City city : lord.cities) {
				if (city.id == cid.intValue()) {
					return city;
				}
			}
		}
		return null;
	}

	private static List<Object> cityList(Lord lord) {
		List<Object> list = new ArrayList<Object>();
		for (City city : lord.cities) {
			list.add(city.toCity());
		}
		return list;
	}

	/** What the city screen reads: buildings, stores, running events and troops. */
	private static void cityState(City city, Map<String, Object> res) {
		settle(city);
		res.put("BU", new ArrayList<Object>(city.buildings));
		Map<String, Object> rc = new LinkedHashMap<String, Object>();
		int halls = 0;
		for (Map<String, Object> b : city.buildings) {
			if ("cityhall".equals(b.get("T"))) {
				halls += (Integer) b.get("L");
			}
		}
		rc.put("GO", city.gold);
		rc.put("GM", 5000 * halls);
		rc.put("GMX", 0);
		rc.put("FO", city.food);
		rc.put("FM", 5000 * halls);
		rc.put("FMX", 0);
		rc.put("GG", 20 * halls);
		rc.put("GGX", 0);
		rc.put("GK", 0);
		rc.put("GKX", 0);
		rc.put("FG", 20 * halls);
		rc.put("FGX", 0);
		rc.put("FK", city.troops.size());
		rc.put("FKX", 0);
		rc.put("CL", city.layout);
		res.put("RC", rc);
		List<Object> eb = new ArrayList<Object>();
		for (Event e : city.events) {
			eb.add(e.toEB());
		}
		res.put("EB", eb);
		List<Object> et = new ArrayList<Object>();
		java.util.Set<Integer> started = new java.util.HashSet<Integer>();
		for (Recruit r : city.recruits) {
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("EID", r.id);
			e.put("BID", r.building);
			e.put("T", r.type);
			e.put("N", r.n);
			if (started.add(r.building)) {
				e.put("TR", (int) ((r.end - System.currentTimeMillis() + 999) / 1000));
			} else {
				e.put("TT", r.seconds);
			}
			et.add(e);
		}
		res.put("ET", et);
		res.put("AR", new ArrayList<Object>(city.troops));
	}

	static Map<String, Object> error(int code, String title, String text) {
		Map<String, Object> err = new LinkedHashMap<String, Object>();
		err.put("C", code);
		err.put("T", title);
		err.put("D", text);
		return err;
	}

	static String str(Map<String, Object> req, String key) {
		return (String) req.get(key);
	}

	static int num(Map<String, Object> req, String key) {
		return ((Number) req.get(key)).intValue();
	}
}
