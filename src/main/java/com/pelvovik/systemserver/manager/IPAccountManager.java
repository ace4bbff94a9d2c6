/*
 * Keeps accounts, each identified by a type and a user name, as rows in a Room table reached
 * through AccountInfoDao. Each account's extra values are stored as a JSON object in its data
 * field, with the token under the key "token". init must run first: it registers the singleton
 * with IPBusManager under "Account" and sets the DAO that every other method uses. The public
 * methods and the commands of handleEvent perform the same lookups and updates. The direct methods
 * return 0 or a string, while handleEvent puts its outputs into a result map.
 */
package com.pelvovik.systemserver.manager;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;
import com.pelvovik.systemserver.room.AccountInfo;
import com.pelvovik.systemserver.room.AccountInfoDao;
import com.pelvovik.systemserver.room.IPRoomBuilder;
import com.pelvovik.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPAccountManager implements IBusEventHandler {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile IPAccountManager sManager;
    private static final String TAG = "IPAccountManager";
    private AccountInfoDao mAccountInfoDao;
    private Context mContext;
    private final Gson mGson = new Gson();

    enum COMMAND {
        ADD,
        REMOVE,
        GETALL,

        SETTOKEN,
        GETTOKEN,

        SETDATA,
        GETDATA
    }

    /**
     * Command codes that handleEvent switches on; bus callers send these numbers.
     */
    private static final int ADD = 0;
    private static final int REMOVE = 1;
    private static final int GETALL = 2;
    private static final int SETTOKEN = 3;
    private static final int GETTOKEN = 4;
    private static final int SETDATA = 5;
    private static final int GETDATA = 6;

    public static IPAccountManager getInstance(){
        if (sManager == null){
            synchronized (IPAccountManager.class){
                // The second check inside the lock ensures that two threads racing past the first
                // check create only one instance.
                if (sManager == null){
                    sManager = new IPAccountManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Until this runs, mAccountInfoDao is null, and every account method and handleEvent command
     * throws NullPointerException.
     */
    public void init(Context context){
        IPBusManager.getInstance().registerEventHandler("Account", this);
        mContext = context;
        mAccountInfoDao = IPRoomBuilder.getInstance().getRoomInstance().accountInfoDao();
    }

    /**
     * Inserts only when no row matches type and name, so a duplicate add logs and keeps the
     * existing row and its data; 0 is returned either way.
     */
    public int addAccount(String type, String userName){
        AccountInfo accountInfo_check = mAccountInfoDao.getByTypeAndName(type, userName);
        if (accountInfo_check == null){
            AccountInfo accountInfo = new AccountInfo(type, userName, "");
            mAccountInfoDao.insert(accountInfo);
        }else{
            LogUtil.i(TAG, "ADD already exist " + accountInfo_check.toString());
        }
        return 0;
    }

    /**
     * The re-query after delete serves only the success log; an unknown account is a no-op, and 0
     * is still returned.
     */
    public int removeAccount(String type, String userName){
        AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
        if (accountInfo != null){
            mAccountInfoDao.delete(accountInfo);
            AccountInfo accountInfo_test = mAccountInfoDao.getByTypeAndName(type, userName);
            if (accountInfo_test == null){
                LogUtil.i(TAG, "REMOVE success ");
            }
        }
        return 0;
    }

    public String getAllAccounts(){
        List<AccountInfo> list = mAccountInfoDao.getAllAccounts();
        StringBuffer result = new StringBuffer();
        // Only ids are joined, each followed by ";;;;": ids 3 and 7 give "3;;;;7;;;;", and an
        // empty table gives an empty string.
        for (AccountInfo a : list){
            result.append(a.id).append(";;;;");
        }
        return result.toString();
    }

    public int setToken(String type, String userName, String token){
        AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
        if (accountInfo != null){
            Map<String, String> data = mGson.fromJson(accountInfo.data, Map.class);
            // When the stored data parses to null, a fresh map is started, so the first token
            // creates the JSON object.
            if (data == null){
                data = new HashMap<>();
            }
            // Overwrites only the token key; other stored keys survive the parse, put and
            // re-serialise round trip before the row is updated.
            data.put("token", token);
            accountInfo.data = mGson.toJson(data);
            mAccountInfoDao.updateAppInfo(accountInfo);
        }
        return 0;
    }

    /**
     * Yields an empty string for an unknown account or for data that parses to null, but null when
     * the data has no "token" key.
     */
    public String getToken(String type, String userName){
        AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
        if (accountInfo != null){
            Map<String, String> data = mGson.fromJson(accountInfo.data, Map.class);
            if (data == null){
                return "";
            }
            return data.get("token");
        }
        return "";
    }

    public int setUserData(String type, String userName, String key, String value){
        AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
        if (accountInfo != null){
            Map<String, String> data = mGson.fromJson(accountInfo.data, Map.class);
            if (data == null){
                data = new HashMap<>();
            }
            // Shares the map with setToken, so key "token" here replaces the stored token.
            data.put(key, value);
            accountInfo.data = mGson.toJson(data);
            mAccountInfoDao.updateAppInfo(accountInfo);
        }
        return 0;
    }

    public String getUserData(String type, String userName, String key){
        String userData = "";
        AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
        if (accountInfo != null){
            Map<String, String> data = mGson.fromJson(accountInfo.data, Map.class);
            if (data == null){
                return "";
            }
            // A missing key yields null, while an unknown account keeps the empty-string default.
            userData = data.get(key);
        }
        return userData;
    }

    /**
     * Reads its arguments as strings under the names "type", "userName", "token", "key" and
     * "userData"; a non-string value throws ClassCastException. "result" is always 0 in the
     * returned map, and an unknown command returns just that entry.
     */
    @Override
    public Map handleEvent(int command, Map data) {
        Map result = new HashMap<>();
        result.put("result", 0);
        switch (command){
            case ADD:
            {
                String type = (String)data.get("type");
                String userName = (String) data.get("userName");
                AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
                if (accountInfo == null){
                    AccountInfo accountInfo_add = new AccountInfo(type, userName, "");
                    mAccountInfoDao.insert(accountInfo_add);
                }else{
                    LogUtil.i(TAG, "ADD already exist " + accountInfo.toString());
                }

            }
            break;
            case REMOVE:
            {
                String type = (String)data.get("type");
                String userName = (String) data.get("userName");
                AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
                if (accountInfo != null){
                    mAccountInfoDao.delete(accountInfo);
                    AccountInfo accountInfo_test = mAccountInfoDao.getByTypeAndName(type, userName);
                    if (accountInfo_test == null){
                        LogUtil.i(TAG, "REMOVE success ");
                    }
                }
            }
            break;
            case GETALL:
            {
                List<AccountInfo> list = mAccountInfoDao.getAllAccounts();
                StringBuffer resultBuffer = new StringBuffer();
                for (AccountInfo a : list){
                    resultBuffer.append(a.id).append(";;;;");
                }
                // Returns the same ";;;;"-terminated id list as getAllAccounts, under the key
                // "accounts".
                result.put("accounts", resultBuffer.toString());
            }
            break;
            case SETTOKEN:
            {
                String type = (String)data.get("type");
                String userName = (String) data.get("userName");
                String token = (String) data.get("token");
                AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
                if (accountInfo != null){
                    Map<String, String> data_AccountInfo = mGson.fromJson(accountInfo.data, Map.class);
                    if (data_AccountInfo == null){
                        data_AccountInfo = new HashMap<>();
                    }
                    data_AccountInfo.put("token", token);
                    accountInfo.data = mGson.toJson(data_AccountInfo);
                    mAccountInfoDao.updateAppInfo(accountInfo);
                }
            }
            break;
            case GETTOKEN:
            {
                String type = (String)data.get("type");
                String userName = (String) data.get("userName");
                Account account = new Account(userName, type);
                AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
                // An unknown account leaves "token" out of the result entirely, whereas data that
                // parses to null sets it to an empty string.
                if (accountInfo != null){
                    Map<String, String> data_AccountInfo = mGson.fromJson(accountInfo.data, Map.class);
                    if (data_AccountInfo == null){
                        result.put("token", "");
                    }else{
                        result.put("token", data_AccountInfo.get("token"));
                    }
                }
            }
            break;
            case SETDATA:
            {
                String type = (String)data.get("type");
                String userName = (String) data.get("userName");
                String key = (String) data.get("key");
                // The value comes from "userData" and is stored under the name given in "key"; for
                // example, key "lang" with userData "en" adds "lang":"en" to the JSON.
                String userData = (String) data.get("userData");
                AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
                if (accountInfo != null){
                    Map<String, String> data_AccountInfo = mGson.fromJson(accountInfo.data, Map.class);
                    if (data_AccountInfo == null){
                        data_AccountInfo = new HashMap<>();
                    }
                    data_AccountInfo.put(key, userData);
                    accountInfo.data = mGson.toJson(data_AccountInfo);
                    mAccountInfoDao.updateAppInfo(accountInfo);
                }
            }
            break;
            case GETDATA:
            {
                String type = (String)data.get("type");
                String userName = (String) data.get("userName");
                String key = (String) data.get("key");
                AccountInfo accountInfo = mAccountInfoDao.getByTypeAndName(type, userName);
                // As with GETTOKEN, an unknown account omits "userData" from the result, and a
                // missing key stores null under it.
                if (accountInfo != null){
                    Map<String, String> data_AccountInfo = mGson.fromJson(accountInfo.data, Map.class);
                    if (data_AccountInfo == null){
                        result.put("userData", "");
                    }else{
                        result.put("userData", data_AccountInfo.get(key));
                    }
                }
            }
            break;
        }

        return result;
    }
}
