package com.ixmeno.lib.exchange.base.nezabudka;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;

import com.ixmeno.lib.exchange.base.common.Passport;
import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.ExchangeCommander;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Базовый класс для сборщика аналитики.
 * Содержит базовые функции инициализации БД, хранения и отправки событий.
 */
public class EventCollectorBase
{
	protected static Context oContext = null;
	private static EventCollectorBase oSelf = null;
	
	private static final String DATABASE_NAME = "ixmeno_events.db";
	public static final String KEY_ID = "id";
	private static final String DATABASE_TABLE_COMMON = "events";
	private static final int DATABASE_VERSION = 5;	
	public static final int MAX_SIZE = 1000;
	private static long nLastSession = 0;
	
	private SQLiteDatabase db;
	/**
	 * The helper is built from the static oContext when the instance is created, so init must set
	 * oContext before the first getInstance call; a later change of oContext does not reach an
	 * existing instance.
	 */
	private myDbHelper dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);

	/**
	 * Инициализация класса. Обязательно вызвать эту функцию, прежде чем вызывать любые другие функции класса.
	 */
	public static void init(Context oLocContext)
	{
		// A null argument keeps any context set earlier.
		if (oLocContext != null)
		{
			oContext = oLocContext;
		}
		getInstance();
		if (checkInstanceOk())
		{
			getInstance().checkToSend();
		}
	}
	
	/**
	 * Создание события открытия активити.
	 * @param eActivity enum активити.
	 */
	public static void createEventActivityOpen(final ACTIVITIES eActivity)
	{
		// On the main thread the call is posted again through ExchangeCommander with zero delay,
		// and the event is recorded only from that posted run.
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			ExchangeCommander.execute(new Runnable() {
				@Override
				public void run() {
					createEventActivityOpen(eActivity);
				}
			}, 0);
		}
		else
		{
			if ((checkInstanceOk())&&(getInstance() != null))
			{
				getInstance().insert("act.open", eActivity.get(), Dates.getTimeNow(), null);
				getInstance().checkToSend();
			}
		}
	}
	
	/**
	 * Создание произвольного события.
	 * @param sEventName не-enum событие.
	 * @param sEventActivity не-enum активити.
	 * @param nTs таймштамп.
	 */
	public static void createEvent(final String sEventName, final String sEventActivity, final long nTs)
	{
		createEvent(sEventName, sEventActivity, nTs, null);
	}

	/**
	 * Создание произвольного события с указанием GPS локации.
	 * @param sEventName не-enum событие.
	 * @param sEventActivity не-enum активити.
	 * @param nTs таймштамп.
	 */
	public static void createEvent(final String sEventName, final String sEventActivity, final long nTs, final Location oLoc)
	{
		// Same main-thread handling as createEventActivityOpen.
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			ExchangeCommander.execute(new Runnable() {
				@Override
				public void run() {
					createEvent(sEventName, sEventActivity, nTs, oLoc);
				}			
			}, 0);
		}
		else
		{
			if ((checkInstanceOk())&&(getInstance() != null))
			{
				getInstance().insert(sEventName, sEventActivity, nTs, oLoc);
				getInstance().checkToSend();
			}
		}
	}
	
	/**
	 * Создание события для проверки установки приложения.
	 * @param sPackageName имя пакета приложения, установка которого проверяется.
	 */
	public static void createEventInstallApp(final String sPackageName)
	{
		if ((checkInstanceOk())&&(getInstance() != null))
		{
			// The first check runs after 60000 ms; run then rechecks every minute until 10 * 60 *
			// 1000 = 600000 ms after nTs, giving about ten checks.
			ExchangeCommander.execute(new CheckInstallApp(sPackageName, Dates.getTimeNow()), 60000);
		}
	}
	
	/**
	 * Внутренний класс для проверки установки приложения
	 */
	private static class CheckInstallApp implements Runnable
	{
		private String sPackageName;
		private long nTs;

		public CheckInstallApp(String sPackageName, long nTs) {
			this.sPackageName = sPackageName;
			this.nTs = nTs;
		}

		@Override
		public void run() {
			// Once the package is found, the recheck is not posted again.
			if (!isPackageAlreadyInstalled()) {
				if (isPackageInstalled()) 
				{
					setPackageAlreadyInstalled();
					getInstance().insert("app.package.install", sPackageName, nTs, null);
					getInstance().checkToSend();
				} 
				else 
				if (Dates.getTimeNow() < nTs + 10 * 60 * 1000)
				{
					// повторная проверка раз в минуту в течение 10 минут
					ExchangeCommander.execute(this, 60000);
				}
			}
		}
		
		private boolean isPackageAlreadyInstalled()
		{
			Map<String, ?> aMap = oContext.getSharedPreferences("app", Context.MODE_PRIVATE).getAll();
			// The stored value is the time the install event was recorded, so an install is
			// reported at most once per package per day.
			return (aMap.containsKey(sPackageName)&&(Long.parseLong(aMap.get(sPackageName).toString()) > Dates.dayStart(Dates.getTimeNow())));
		}
		
		private void setPackageAlreadyInstalled()
		{
			// commit writes synchronously, so the mark is stored before the event is inserted.
			oContext.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong(sPackageName, Dates.getTimeNow()).commit();
		}

		private boolean isPackageInstalled()
		{
			boolean bRes = false;
			PackageManager oPm = oContext.getPackageManager();
			try {
				// getPackageInfo throws NameNotFoundException when the package is absent, which
				// leaves bRes false.
				oPm.getPackageInfo(sPackageName, 0);
				Log.i("package INSTALLED: \"" + sPackageName + "\"");
				bRes = true;
			} catch (PackageManager.NameNotFoundException e) {
				Log.i("package not installed: \"" + sPackageName + "\"");
			}			
			
			return bRes;
		}
	}
	
	/**
	 * Проверяет, что уже проинициализирован Context.
	 * @return true в случае успеха.
	 */
	protected static boolean checkInstanceOk()
	{
		boolean bRes = true;
		if (oContext == null)
		{
			bRes = false;
			Log.d("Cannot create and save event: Context is empty. Call setContext() at first.");
		}
		return bRes;
	}
	
	private static EventCollectorBase getInstance()
	{
		// If open throws, oSelf stays null and the next call tries again.
		if (oSelf == null)
		{
			try 
			{
				oSelf = new EventCollectorBase().open();
			}
			catch (Exception e)
			{
				oSelf = null; 
			}
		}
		return oSelf;
	}
	
	/**
	 * Завершение работы класса. Последняя возможность отправить события.
	 */
	public static void destroy()
	{
		if (oSelf != null)
		{
			// Pending events are sent before the database is closed, since send reads them from
			// it. The close is queued behind inserts already queued for this instance, and the next
			// call opens a new one.
			tryToSend();
			final EventCollectorBase oClosing = oSelf;
			oSelf = null;
			ExchangeCommander.execute(new Runnable() {
				@Override
				public void run() {
					oClosing.close();
				}
			}, 0);
		}
	}
	
	/**
	 * Принудительная попытка отправить накопившиеся события на сервер.
	 */
	public static void tryToSend()
	{
		if ((oSelf != null)&&(oSelf.getEventsCountToSend() > 0))
		{
			oSelf.send();
		}
	}
	
	private static boolean isDetailedStatMode = false;
	
	/**
	 * установить режим - в котором активити будут присылать больше данных. Используется для отладки.
	 */
	public static void setDetailedStatMode()
	{
		isDetailedStatMode = true;
	}
	
	private static class myDbHelper extends SQLiteOpenHelper 
	{
		private static final String CREATE_TABLE_COMMON =
				"CREATE TABLE " + DATABASE_TABLE_COMMON + " (" +
						KEY_ID + " text PRIMARY KEY, " +
						"name" + "  text, " +
						"act" + "   text, " +
						"addict" + " text, " +
						"ts" + "    int8, " +
						"val" + "   int , " +
						"sent" + "  byte" +
						");";
		
		
		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
		{
			super(context, name, factory, version);
		}
		
		@Override 
		public void onCreate(SQLiteDatabase _db) 
		{
			_db.execSQL(CREATE_TABLE_COMMON); 
		} 
		
		@Override 
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) 
		{ 
			// Any version change drops the table, so unsent events are lost on upgrade.
			recreate(_db);
		} 
		
		public void recreate(SQLiteDatabase _db)
		{
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	}    
	
	/**
	 * Открытие подключения к БД.
	 * @return this
	 * @throws SQLiteException
	 */
	public EventCollectorBase open() throws SQLiteException 
	{
		 db = dbHelper.getReadableDatabase();
		 return this;
	 }

	/**
	 * Закрытие подключения к БД.
	 */
	public void close() 
	{
		db.close();
	}

	/**
	 * Возвращает текущее значение счетчика для указанного события-активити-таймштампа.
	 * @param sEventName  не-enum событие.
	 * @param sEventActivity не-enum активити.
	 * @param nTs таймштамп.
	 * @return Текущее значение счетчика.
	 */
	public int getEventsCount(String sEventName, String sEventActivity, long nTs)
	{
		// The id joins name, activity and timestamp with underscores, e.g. "act.open", "main",
		// 5000 gives "act.open_main_5000"; it is the primary key, so at most one row matches.
		String sId = sEventName + "_" + sEventActivity + "_" + nTs;
		// Only unsent rows are counted, so once a row is marked sent the next identical event
		// starts again at 1.
		String sWhere = KEY_ID + " =? AND sent=0";
		int nRes = 0;
		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"val"}, sWhere, new String[] {sId}, null, null, null);
		if (oCursor.moveToFirst())
		{
			do
			{
				nRes = oCursor.getInt(0);
			} while (oCursor.moveToNext());
		}
		oCursor.close();
		return nRes;
	}
	
	/**
	 * @return количество еще не отправленных событий
	 */
	private int getEventsCountToSend()
	{
		int nRes = 0;
		// This sums val over unsent rows, so it counts occurrences rather than rows: rows with val
		// 3 and 1 give 4.
		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"val"}, "sent=0", null, null, null, null);
		if (oCursor.moveToFirst())
		{
			do
			{
				nRes+=oCursor.getInt(0);
			} while (oCursor.moveToNext());
		}
		oCursor.close();
		return nRes;
	}
	
	private synchronized ArrayList<Event> getEvents()
	{
		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, "sent = 0", null, null, null, null);
		ArrayList<Event> oRes = new ArrayList<EventCollectorBase.Event>(oCursor.getCount());
		if (oCursor.moveToFirst())
		{
			do
			{
				Event oEvent = new Event(oCursor);
				oRes.add(oEvent);				
			} while (oCursor.moveToNext());
		}
		oCursor.close();
		
		return oRes;
	}
	
	/**
	 * Единичное событие.
	 * Содержит все внутренние атрибуты события.
	 */
	private class Event
	{
		public String id;
		public String name;
		public String activity;
		public long ts;
		public int value;
		private String sAddict;
		
		public Event(Cursor oCursor) 
		{
			id = oCursor.getString(oCursor.getColumnIndex(KEY_ID));
			name = oCursor.getString(oCursor.getColumnIndex("name"));
			activity = oCursor.getString(oCursor.getColumnIndex("act"));
			ts = oCursor.getLong(oCursor.getColumnIndex("ts"));
			value = oCursor.getInt(oCursor.getColumnIndex("val"));
			sAddict = oCursor.getString(oCursor.getColumnIndex("addict"));
		}
		
		/**
		 * Преобразование события в JSON.
		 * @return событие в виде JSONObject.
		 */
		public JSONObject getJson()
		{
			JSONObject oRes = null;
			if (!TextUtils.isEmpty(sAddict))
			{
				try 
				{
					oRes = new JSONObject(sAddict);
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			if (oRes == null)
			{
				oRes = new JSONObject();
			}
			try {
				// Keys parsed from the stored extras, such as the location fields, are kept, and
				// these four are written over them; unparsable extras are replaced by an empty
				// object.
				oRes.put("a", name);
				oRes.put("ts", ts);
				oRes.put("count", value);
				oRes.put("act", activity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return oRes;
		}

		@Override
		public String toString() {
			return getJson().toString();
		}
		
		
	}
	
	/**
	 * Проверка необходимости отправить накопившиеся события.
	 * В случае необходимости события отправляются.
	 */
	public void checkToSend()
	{
		// With more than one pending occurrence required, a single pending event waits for the
		// next insert or for tryToSend.
		if (getEventsCountToSend() > 1) //чтобы не отсылать при каждом add-е
		{
			ExchangeCommander.execute(new Runnable() {
				@Override
				public void run() {
					send();
				}
			}, 0);
		}
	}
	
	/**
	 * Отправка событий на сервер, пометка успешно отправленных.
	 */
	private synchronized void send()
	{
		ArrayList<Event> oList = getEvents();
		if ((oList != null)&&(oList.size() > 0))
		{
			Responce oAnswer = ConnectionUnit.sendPacket(SERVERS.SRV_COMMON, preparePostEventsPacket(oList));
			// Rows are marked sent and deleted only after an OK response; on failure or no answer
			// they stay with sent=0 and go out in the next batch.
			if ((oAnswer != null)&&(oAnswer.isResponceCodeOk()))
			{
				for (Event event : oList)
				{
					markSent(event);
				}
				clearSent();
				nLastSession = Dates.getTimeNow();
			}
		}
	}
	
	/**
	 * Формирует пакет событий для отправки на сервер.
	 * @param oList список событий.
	 * @return пакет на отправку в виде JSONObject.
	 */
	private JSONObject preparePostEventsPacket(ArrayList<Event> oList) 
	{
		JSONObject oRes = null;
		try
		{
			JSONObject oMess = new JSONObject();
			oMess.put("a", "nezabudka");
			JSONArray oArr = new JSONArray();
			for (Event event : oList)
			{
				oArr.put(event.getJson());
			}
			oMess.put("events", oArr);
						
			JSONArray oMessages = new JSONArray();
			oMessages.put(oMess);
			
			// The passport is created on demand so it is set before the packet is built.
			if (ExchangeCommander.oPassport == null) ExchangeCommander.oPassport = new Passport().init(oContext);
			
			oRes = PacketsCommon.preparePacket(oMessages);

		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		// oRes stays null if building the packet throws.
		Log.i("TO SEND: " + oRes);
		return oRes;
	}
	
	/**
	 * Добавляет в БД записываемое событие.
	 * @param sEventName не-enum событие.
	 * @param sEventActivity не-enum активити.
	 * @param nTs таймштамп.
	 * @param oLoc GPS локация.
	 */
	private synchronized void insert(final String sEventName, final String sEventActivity, final long nTs, final Location oLoc)
	{
		ExchangeCommander.execute(new Runnable() {
			@Override
			public void run() {
				// Held like send, so a send on another thread cannot mark this row sent between
				// reading the events and marking them.
				synchronized (EventCollectorBase.this) {
					// The counter is the current unsent value plus one, so repeated calls with the
					// same name, activity and timestamp collapse into one row whose val is the
					// number of occurrences.
					int nVal = getEventsCount(sEventName, sEventActivity, nTs) + 1;
					String sId = sEventName + "_" + sEventActivity + "_" + nTs;
					// An empty string is stored when there is no location, and getJson treats it
					// as no extras.
					String sAddict = "";
					if (oLoc != null)
					{
						JSONObject oJsonLoc = new JSONObject();
						try {
							oJsonLoc.put("x", oLoc.getLongitude());
							oJsonLoc.put("y", oLoc.getLatitude());
							oJsonLoc.put("z", oLoc.getAltitude());
							oJsonLoc.put("acc", oLoc.getAccuracy());
							sAddict = oJsonLoc.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}        	
					Log.v("insert event: " + sEventName + ". today count = " + nVal);

					// Every insert writes sent=0, so a replaced row counts as pending again.
					db.execSQL("insert or replace into " +
			    		DATABASE_TABLE_COMMON + " (" + 
			    		KEY_ID + ", " +
			    		"name, " +
			    		"act, " +
			    		"addict, " +
			    		"ts, " +
			    		"val, " +
			    		"sent) values (?, ?, ?, ?, ?, ?, 0)",
			    		new Object[] {sId, sEventName, sEventActivity, sAddict, nTs, nVal});
				}
			}
		}, 0);
	}
	
	/**
	 * Отмечает событие как отправленное.
	 * @param event событие.
	 */
	public synchronized void markSent(Event event)
	{
		Log.v("mark sent: " + event);
		db.execSQL("update " + DATABASE_TABLE_COMMON + " set sent=1 where " + KEY_ID + "=?", new Object[] {event.id});
	}
	
	/**
	 * Удаляет из БД события, которые уже были отправлены.
	 */
	public synchronized void clearSent()
	{
		// Deletes every row marked sent, including rows marked by earlier calls.
		db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON + " WHERE sent=1");
	}
	
	/**
	 * Очищает таблицу с событиями.
	 */
	public synchronized void clearData()
	{
		db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
	}
}
