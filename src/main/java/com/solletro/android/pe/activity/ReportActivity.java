/*
 * Shows one fight or march report as an HTML page in a WebView, with buttons to retreat a moving
 * army or pay to revive lost troops. Each time the window gains focus, refresh takes the report
 * cached in UserEntity whose id matches the intent's "ID" extra. It builds the page through
 * getReportAll, getReport, getTroopList, getFightDetail and getRoundDetail, then loads it. The
 * HTML builders share one StringBuilder and Formatter, so each format call is read out and cleared
 * before the next one. getTroopList also adds the viewer's troop losses to mLoss, so the revive
 * button and its cost can be decided only after the page is built. The service binder is bound
 * between onResume and onPause, and the confirm dialogs send "FR" or "FC" messages through it.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.DBuser;
import com.solletro.android.pe.entity.JSON;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportActivity extends Activity implements View.OnClickListener {

	/**
	 * State codes compared against report.state; refresh checks only STATE_GO (retreat) and
	 * STATE_END (revive), and getReport checks STATE_END for a search.
	 */
	public static final int STATE_END = 0;
	public static final int STATE_GO = 1;
	public static final int STATE_BACK = 2;
	public static final int STATE_FIGHT = 3;
	public static final int STATE_WAIT = 4;
	public static final int STATE_RETREAT = 5;
	/**
	 * Result codes in report.result, which also indexes mResult: 1 picks the win text, 2 the lose
	 * text, 3 the draw text and 0 an empty string.
	 */
	public static final int RES_NONE = 0;
	public static final int RES_ATTACKER_WIN = 1;
	public static final int RES_DEFENDER_WIN = 2;

	private ServiceBinder mBinder;
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private WebView mWeb;
	private String mTitle;
	private ArrayList<DBuser.Report> mReportList = new ArrayList<DBuser.Report>();
	private final String MIME_TYPE = "text/html";
	private final String ENCODING = "UTF-8";

	/**
	 * Shared scratch buffer for every format call in this class; each caller copies mSb.toString()
	 * and then calls setLength(0), or the next formatted text would be appended to the old one.
	 */
	private final StringBuilder mSb = new StringBuilder();
	private final Formatter mFormatter = new Formatter(mSb);
	/**
	 * Indexed by report.mode, so a mode must be 0 to 7; index 0 is empty and adds no mode label to
	 * the report title.
	 */
	private final String[] mMode = new String[8];
	private final String[] mResult = new String[4];
	/**
	 * Event id of the displayed report, sent with revive and retreat requests; it keeps its old
	 * value when the cached report's id doesn't match the intent.
	 */
	private Long mEventId = 0L;
	/**
	 * Total troops the viewing player lost across the built report; refresh resets it,
	 * getTroopList adds to it, and the revive check and cost read it.
	 */
	private int mLoss = 0;
	/**
	 * Divisor for the revive cost; onCreate replaces the initial 10 with the "REV" value, which
	 * must not be zero.
	 */
	private int mRatio = 10;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBinder = new ServiceBinder(this);
		setContentView(R.layout.webview);

		// The cast unboxes, so "REV" must be present and stored as an Integer.
		mRatio = (Integer) mUserEntity.mChar.get("REV");

		mMode[0] = "";
		mMode[1] = getString(R.string.btn_transport);
		mMode[2] = getString(R.string.btn_reinforce);
		mMode[3] = getString(R.string.btn_scout);
		mMode[4] = getString(R.string.btn_rob);
		mMode[5] = getString(R.string.btn_siege);
		mMode[6] = getString(R.string.btn_build_city);
		mMode[7] = getString(R.string.btn_search);
		mResult[0] = "";
		mResult[1] = getString(R.string.report_win);
		mResult[2] = getString(R.string.report_lose);
		mResult[3] = getString(R.string.report_draw);
		// Builds the four-column troop table header once; getReport inserts this same text into
		// every report.
		mFormatter.format(getString(R.string.report_column),
			getString(R.string.report_column_troop),
			getString(R.string.report_column_number),
			getString(R.string.report_column_loss),
			getString(R.string.report_column_remain));
		mTitle = mSb.toString();
		mSb.setLength(0);

		findViewById(R.id.btn_close).setOnClickListener(this);
		mWeb = (WebView) findViewById(R.id.browser);
		mWeb.setWebViewClient(new LocalWebView());
	}

	private class LocalWebView extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

	class ViewUpdater implements Runnable {
		@Override
		public void run() {
		}
	}

	/**
	 * Rebuilds the page from the intent extras and the cached report, then shows the action
	 * buttons that fit the report's state.
	 */
	private void refresh() {
		final Intent intent = this.getIntent();

		this.setTitle(intent.getStringExtra("TITLE"));
		this.setTitleColor(intent.getIntExtra("COLOR", 0));

		// Only the single report held in UserEntity is shown, and only if its id equals the "ID"
		// extra (default -1); otherwise mReportList keeps whatever it held before.
		if(mUserEntity.mReport != null && mUserEntity.mReport.id == intent.getLongExtra("ID", -1)) {
			mReportList.clear();
			mReportList.add(mUserEntity.mReport);
			mEventId = mUserEntity.mReport.id;
		}
		// Must be reset before building, because refresh runs on every focus gain and getTroopList
		// adds to mLoss again each time.
		mLoss = 0;
		mUserEntity.getGameTroop(this);

		String html = getReportAll(mReportList);

		if(mWeb != null) {
			// The asset base URL lets relative references in the report HTML resolve to the app's
			// assets. A transparent background shows the screen behind the page.
			mWeb.loadDataWithBaseURL("file:///android_asset/", html, MIME_TYPE, ENCODING, null);
			mWeb.setBackgroundColor(Color.TRANSPARENT); 
		}

		// These checks come after getReportAll because mLoss is only filled while the HTML is
		// built.
		if(mReportList.size() > 0 ) {
			// Retreat is offered only while the army is on its way (STATE_GO).
			if(mReportList.get(0).state == STATE_GO) {
				Button btn = (Button) findViewById(R.id.btn_retreat);
				btn.setOnClickListener(mRetreatListener);
				btn.setVisibility(View.VISIBLE);
			}
			// Revive is offered only for a finished event (STATE_END) of a rob or siege in which this
			// player lost troops. It is disabled when flag and type share a bit.
			if(mLoss > 0 && mReportList.get(0).state == STATE_END &&
				(mReportList.get(0).mode == FightActivity.ROB ||
				mReportList.get(0).mode == FightActivity.SIEGE)) {
				Button btn = (Button) findViewById(R.id.btn_revive);
				btn.setOnClickListener(mReviveListener);
				btn.setVisibility(View.VISIBLE);
				if((mReportList.get(0).flag & mReportList.get(0).type) != 0) {
					btn.setEnabled(false);
				}
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Bound here and unbound in onPause, so the dialogs' send calls reach the binder only
		// while the activity is in the foreground.
		mBinder.bind();
		mBinder.setHandler();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus returns after a dialog closes too, so the page and buttons are rebuilt each time.
		if (hasWindowFocus) {
			refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	View.OnClickListener mReviveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Integer division plus one, capped at 1000; e.g. mLoss 95 and mRatio 10 give 95/10+1
			// = 10, and mLoss 20000 gives 2001, so the cost shown is 1000.
			mFormatter.format(getString(R.string.report_revive_cost), Math.min(1000, mLoss / mRatio + 1));
			String msg = mSb.toString();
			mSb.setLength(0);

			new AlertDialog.Builder(ReportActivity.this)
				.setTitle(R.string.alert_confirm)
				.setMessage(msg)
				.setPositiveButton(
					R.string.alert_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							// The request is sent before finish so it goes out while the binder is
							// still bound.
							sendFightRevert(mEventId);
							ReportActivity.this.finish();
						}
					})
				.setNegativeButton(
					R.string.alert_button_cancel, null)
				.show();
		}
	};
	View.OnClickListener mRetreatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			new AlertDialog.Builder(ReportActivity.this)
				.setTitle(R.string.alert_confirm)
				.setMessage(R.string.alert_retreat)
				.setPositiveButton(
					R.string.alert_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							sendFightCancel(mEventId);
							ReportActivity.this.finish();
						}
					})
				.setNegativeButton(
					R.string.alert_button_cancel, null)
				.show();
		}
	};
	/**
	 * Wraps the reports in the style and body strings and puts a divider only between reports, so
	 * a single report gets none.
	 */
	private String getReportAll(ArrayList<DBuser.Report> reportList) {
		final int size = reportList.size();
		String html = getString(R.string.report_style);
		html += getString(R.string.report_body_start);
		for (int i = 0; i < size; i++) {
			final DBuser.Report report = reportList.get(i);
			html += getReport(report);
			if(i < size - 1) {
				html += getString(R.string.report_divide);
			}
		}
		html += getString(R.string.report_body_end);
		return html;
	}

	private String getReport(DBuser.Report report) {
		String html = "";

		html += getString(R.string.report_table_start);

		mFormatter.format(getString(R.string.report_banner), "Report ID : " + report.id);
		html += mSb.toString();
		mSb.setLength(0);

		Date date = null;
		// Times are in seconds and are scaled to milliseconds; report_time is used when it is
		// positive, and end_time otherwise.
		if(report.report_time > 0) {
			date = new Date(report.report_time * 1000L);
		} else {
			date = new Date(report.end_time * 1000L);
		}
		// "kk" gives hours 1 to 24.
		String format = (String) DateFormat.format("MM-dd kk:mm:ss", date);

		String round = "";
		// Example: result 1 and round 3 give "[" + win text + "3 " + round label + "s]"; the "s"
		// is added only for more than one round.
		if(report.round > 0) {
			round = "[" + mResult[report.result] +
				report.round + " " +
				getString(R.string.report_round) +
				(report.round > 1 ? "s" : "") + "]";
		}
		mFormatter.format(getString(R.string.report_title),
			mMode[report.mode] + " " + round, format);
		html += mSb.toString();
		mSb.setLength(0);

		boolean no_report = false;
		// A one-round fight lost by the viewer's side (it was attacking and the defender won, or
		// it was defending and the attacking side won) gets a single "no report" row instead of
		// the tables.
		if(report.round == 1) {
			if(report.result != RES_NONE &&
				(((report.type == UserEntity.FIGHT_ATTACK) && (report.result == RES_DEFENDER_WIN)) ||
				((report.type == UserEntity.FIGHT_DEFEND) && (report.result == RES_ATTACKER_WIN)))) {
				mFormatter.format(getString(R.string.report_round_row), getString(R.string.report_no));
				html += mSb.toString();
				mSb.setLength(0);
				no_report = true;
			}
		}

		// Both troop lists are built even when no_report is set, so mLoss still counts the
		// viewer's losses; the defending side passes 0 gold and food, so it shows no carry text.
		Troop attacker = getTroopList(getString(R.string.report_att_title),
			report.attacker_id, report.attacker_name,
			report.from_city_id, report.from_city_name, report.from_x, report.from_y,
			getString(R.string.report_att_row),
			report.attacker_troop_list, report.attacker_troop, report.gold, report.food);
		Troop defender = getTroopList(getString(R.string.report_def_title),
			report.defender_id, report.defender_name,
			report.to_city_id, report.to_city_name, report.to_x, report.to_y,
			getString(R.string.report_def_row),
			report.defender_troop_list, report.defender_troop, 0, 0);

		if(!no_report) {
			html += mTitle; 
			html += attacker.text;
			html += defender.text;

			if(report.fight_detail != null) {
				html += getFightDetail(report.field, report.fight_detail, attacker.list, defender.list);
			}
		}

		// Reputation and attack experience are shown only when the viewer is the attacking player,
		// defence experience only when the viewer defended, and speed experience to anyone.
		if(report.reputation > 0 && report.attacker_id == mUserEntity.getId()) {
			mFormatter.format(getString(R.string.report_reward_title),
				getString(R.string.report_reputation) + report.reputation);
			html += mSb.toString();
			mSb.setLength(0);
		}
		if(report.att_exp > 0 && report.attacker_id == mUserEntity.getId()) {
			mFormatter.format(getString(R.string.report_reward_title),
				getString(R.string.report_att_exp) + report.att_exp);
			html += mSb.toString();
			mSb.setLength(0);
		}
		if(report.def_exp > 0 && report.defender_id == mUserEntity.getId()) {
			mFormatter.format(getString(R.string.report_reward_title),
				getString(R.string.report_def_exp) + report.def_exp);
			html += mSb.toString();
			mSb.setLength(0);
		}
		if(report.spd_exp > 0) {
			mFormatter.format(getString(R.string.report_reward_title),
				getString(R.string.report_spd_exp) + report.spd_exp);
			html += mSb.toString();
			mSb.setLength(0);
		}
		// An explicit reward text wins; otherwise an unfinished search shows the collect message.
		if(report.reward != null && report.reward.length() > 0) {
			mFormatter.format(getString(R.string.report_reward_detail), report.reward);
			html += mSb.toString();
			mSb.setLength(0);
		} else if(report.mode == FightActivity.SEARCH && report.state != STATE_END) {
			mFormatter.format(getString(R.string.report_reward_detail),
				getString(R.string.report_collect));
			html += mSb.toString();
			mSb.setLength(0);
		}

		html += getString(R.string.report_table_end);
		return html;
	}

	/**
	 * Returns the side's HTML (a header line, then one row per known troop type with sent, lost
	 * and left counts) and the parsed troop list, which getFightDetail uses to name units.
	 */
	private Troop getTroopList(String title, int player_id, String player_name,
		long city_id, String city_name, int x, int y, String row,
		String troop, String remain, int gold, int food) {

		Troop ret = new Troop();

		String html = "";

		if(city_name == null) city_name = "";
		// Names are HTML-encoded because they are inserted straight into the page.
		city_name = TextUtils.htmlEncode(city_name);
		String city = "";
		String player = "";
		String carry = "";
		// A negative coordinate means no place text, so only the city name is shown.
		if(x >= 0 && y >= 0) {
			mFormatter.format(getString(R.string.report_place), city_name, x, y);
			city = mSb.toString();
			mSb.setLength(0);
		} else {
			city = city_name;
		}
		// A player id of 0 or less leaves the player part empty.
		if(player_id > 0) {
			mFormatter.format(getString(R.string.report_player),
				player_name != null ? TextUtils.htmlEncode(player_name) : player_name);
			player = mSb.toString();
			mSb.setLength(0);
		}
		if(gold != 0 || food != 0) {
			mFormatter.format(getString(R.string.report_carry), gold, food); 
			carry = mSb.toString();
			mSb.setLength(0);
		}
		mFormatter.format(title, player, city, carry);
		html += mSb.toString();
		mSb.setLength(0);

		int count = 0;
		int number = 0;
		int left = 0;
		// Anything that isn't a JSON array becomes "[]", which yields no rows.
		if(troop == null || !troop.startsWith("[")) {
			troop = "[]";
		}
		if(remain == null || !remain.startsWith("[")) {
			remain = "[]";
		}

		List<Object> troops = null;
		List<Object> remains = null;

		// If either parse fails, both lists are set to null, so no rows are written and the
		// returned list is null.
		try {
			troops = JSON.get().readValue(troop, List.class);
			remains = JSON.get().readValue(remain, List.class);
		} catch (Exception e) {
			troops = null;
			remains = null;
			Log.e("P", e.toString());
			e.printStackTrace();
		}

		if(troops != null && remains != null) {
			count = troops.size();
			for(int i = 0; i < count; i ++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> unit = (Map<String, Object>) troops.get(i);
				if(unit != null) {
					String type = (String) unit.get("T");
					// Types the game data doesn't know are skipped: they get no row and add no
					// loss.
					DBhelper.Build build = mUserEntity.getGameTroop(type);
					if(build != null) {
						// Each unit is a map with "T" (type string) and "N" (Integer count).
						number = (Integer) unit.get("N");
						left = 0;
						// The display name is written back into the parsed map so getRoundDetail
						// can prefix each action with it.
						unit.put("NA", build.name);
						int remainCount = remains.size();
						// The remaining count comes from the first remain entry of the same type,
						// and stays 0 if there is none; e.g. N 50 sent with 30 left gives a loss
						// of 20, while no match counts all 50 as lost.
						for(int j = 0; j < remainCount; j ++) {
							@SuppressWarnings("unchecked")
							Map<String, Object> remainUnit = (Map<String, Object>) remains.get(j);
							if(type.equals(remainUnit.get("T"))) {
								left = (Integer) remainUnit.get("N");
								break;
							}
						}
						int loss = number - left;
						// Only the viewer's own losses feed the revive cost.
						if(player_id == mUserEntity.getId()) {
							mLoss += loss;
						}
						mFormatter.format(row, build.name, number, loss, left);
						html += mSb.toString();
						mSb.setLength(0);
					}
				}
			}
		}

		ret.text = html;
		ret.list = troops;
		return ret;
	}

	/**
	 * Builds the per-round action lines for both sides and wraps them all in one round row,
	 * returning an empty string when nothing was produced.
	 */
	private String getFightDetail(int field, String detail,
		List<Object> attackers, List<Object> defenders) {
		String html = "";

		String str = detail;
		if(!str.startsWith("[")) {
			str = "[]";
		}

		ArrayList<List<Object>> list = parseList(str);
		if(list != null) {
			// The field line appears only when field is positive.
			if(field > 0) {
				html += getString(R.string.report_field) + " " + field + "<br>";
			}
			int count = list.size();
			for(int i = 0; i < count; i ++) {
				List<Object> round = list.get(i);
				// Each round is a pair: element 0 holds the attacking actions and element 1 the
				// defending actions. A round missing either is skipped, but the later rounds keep
				// their numbers from i + 1.
				List<Object> attack = (List<Object>) round.get(0);
				List<Object> defence = (List<Object>) round.get(1);
				if(attack == null || defence == null) {
					continue;
				}
				html += getString(R.string.report_round) + " " + (i + 1) + "<br>";
				html += getRoundDetail(getString(R.string.report_att_detail), attack, attackers);
				html += getRoundDetail(getString(R.string.report_def_detail), defence, defenders);
			}
		}
		if(html.length() > 0) {
			mFormatter.format(getString(R.string.report_round_row), html);
			html = mSb.toString();
			mSb.setLength(0);
		}

		return html;
	}

	/**
	 * Action i is matched by position to unit i of order, so both lists must share the same
	 * ordering. Each action is [loss, attack, move] with an optional fourth bonus value.
	 */
	private String getRoundDetail(String title, List<Object> list, List<Object> order) {
		String html = "";

		int count = list.size();
		for(int i = 0; i < count; i ++) {
			List<Object> action = (List<Object>) list.get(i);
			if(action != null) {
				long loss = (Integer) action.get(0);
				// Attack is read through Number, so a value parsed as a Long also works; the other
				// fields must be Integer.
				long att = ((Number) action.get(1)).longValue();
				long move = (Integer) action.get(2);
				long bonus = 0;
				if(action.size() >= 4) {
					bonus = (Integer) action.get(3);
				}

				String str = "";
				if(move != 0) {
					str += getString(R.string.report_move) + move + " ";
				}
				if(att != 0) {
					// Example: move 2, attack 150 with bonus 1, loss 5 gives the move label with
					// 2, then the attack label with "150*", then the loss label with 5; zero
					// values are left out.
					str += getString(R.string.report_attack) + att + (bonus > 0 ? "*" : "") + " ";
				} 
				if(loss != 0) {
					str += getString(R.string.report_loss) + loss + " ";
				}

				// When order is null or has no entry at i, the exception is logged and the line is
				// shown without a unit name.
				try {
					Map<String, Object> unit = (Map<String, Object>) order.get(i);
					str = unit.get("NA") + " " + str;
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}

				mFormatter.format(title, str);
				html += mSb.toString();
				mSb.setLength(0);
			}
		}

		return html;
	}

	// Each round in the fight detail ends with "]]]"; parse them one by one
	private ArrayList<List<Object>> parseList(String str) {

		// The split removes the "]]]" delimiter, so it is appended back to each piece before
		// parsing; pieces that fail to parse are logged and dropped, so the result may hold fewer
		// rounds.
		ArrayList<List<Object>> list = new ArrayList<List<Object>>();

		String[] items = str.split("]]]");
		for(int i = 0; i < items.length; i ++) {
			try {
				List<Object> item = JSON.get().readValue(items[i] + "]]]", List.class);
				list.add(item);
			} catch (Exception e) {
				Log.e("P", e.toString());
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Revive request: op "FR" with the player's current city id and the event id.
	 */
	public void sendFightRevert(Long id) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "FR");
		send.put("CID", mUserEntity.mCityId);
		send.put("EID", id);
		mBinder.sendGame(send);
	}

	/**
	 * Retreat request: op "FC" with only the event id.
	 */
	public void sendFightCancel(Long id) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "FC");
		send.put("EID", id);
		mBinder.sendGame(send);
	}

	/**
	 * Pairs a side's HTML rows with its parsed unit list, whose maps carry the added "NA" names
	 * used by the round detail.
	 */
	static class Troop {
		public String text;
		public List<Object> list;
	}
}
