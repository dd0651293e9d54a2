/*
 * Builds a two-category preference list of stock transfer actions, five deposits and five
 * withdrawals, where each entry opens TransferActivity with an action code and its title. Gem,
 * gold and food entries show summaries formatted from the shared UserEntity singleton's current
 * amounts, while troop and item entries show fixed hint strings. The tree is built once in
 * onCreate. onWindowFocusChanged rewrites every summary whenever the window regains focus, so
 * amounts changed while another screen was on top show up on return. A ServiceBinder made from the
 * parent activity is bound in onCreate, given its handler in each onResume and unbound in
 * onDestroy.
 */
package com.solletro.android.pe.stock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

public class StockPrefActivity extends PreferenceActivity {
    /**
     * Action codes sent as the ACT extra to TransferActivity. Deposits use 0 to 4, and each
     * withdrawal is its deposit counterpart plus 5, e.g. gold deposit 1 and gold withdraw 6.
     */
    public static final int STOCK_GEM_DEPOSIT = 0;
    public static final int STOCK_GOLD_DEPOSIT = 1;
    public static final int STOCK_FOOD_DEPOSIT = 2;
    public static final int STOCK_TROOP_DEPOSIT = 3;
    public static final int STOCK_ITEM_DEPOSIT = 4;
    public static final int STOCK_GEM_WITHDRAW = 5;
    public static final int STOCK_GOLD_WITHDRAW = 6;
    public static final int STOCK_FOOD_WITHDRAW = 7;
    public static final int STOCK_TROOP_WITHDRAW = 8;
    public static final int STOCK_ITEM_WITHDRAW = 9;
	
	/**
	 * Preference keys set on each entry in createPreferenceHierarchy and looked up again in
	 * onWindowFocusChanged. If a key changes in only one of those places, findPreference returns
	 * null and the following setSummary call throws.
	 */
	public static final String KEY_STOCK_GEM_DEPOSIT = "STOCK_GEM_DEPOSIT";
    public static final String KEY_STOCK_GOLD_DEPOSIT = "STOCK_GOLD_DEPOSIT";
    public static final String KEY_STOCK_FOOD_DEPOSIT = "STOCK_FOOD_DEPOSIT";
    public static final String KEY_STOCK_TROOP_DEPOSIT = "STOCK_TROOP_DEPOSIT";
    public static final String KEY_STOCK_ITEM_DEPOSIT = "STOCK_ITEM_DEPOSIT";
    public static final String KEY_STOCK_GEM_WITHDRAW = "STOCK_GEM_WITHDRAW";
    public static final String KEY_STOCK_GOLD_WITHDRAW = "STOCK_GOLD_WITHDRAW";
    public static final String KEY_STOCK_FOOD_WITHDRAW = "STOCK_FOOD_WITHDRAW";
    public static final String KEY_STOCK_TROOP_WITHDRAW = "STOCK_TROOP_WITHDRAW";
    public static final String KEY_STOCK_ITEM_WITHDRAW = "STOCK_ITEM_WITHDRAW";
	
	
    /**
     * Shared user state read for every summary. The same instance is read again on each focus
     * gain, so summaries reflect whatever it holds at that moment.
     */
    private final UserEntity mUserEntity = UserEntity.getInstance();
    /**
     * Created and bound in onCreate and unbound in onDestroy, so one binding spans the whole life
     * of this activity rather than each resume.
     */
    private ServiceBinder mBinder;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Built from getParent(), the activity hosting this one, e.g. StockTabActivity when shown
        // as its transfer tab, and not from this activity.
        mBinder = new ServiceBinder(getParent());
        mBinder.bind();
        
        // The screen is created in code rather than inflated from XML, so the summaries can carry
        // live amounts when it is built.
        setPreferenceScreen(createPreferenceHierarchy());
    }

    /**
     * Creates root, then the deposit category with its five entries, then the withdraw category
     * with its five; entries appear in the order they are added. Each entry is a PreferenceScreen,
     * and a tap acts on its intent rather than on any stored value.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        String summary;
        PreferenceScreen root = getPreferenceManager()
                .createPreferenceScreen(this);
        PreferenceCategory inlineDeposit = new PreferenceCategory(this);
        inlineDeposit.setTitle(R.string.stock_deposit);
        root.addPreference(inlineDeposit);

        // The hint resource is a format string filled with the user's gem points. Its placeholder
        // must match the argument's type, since String.format throws
        // IllegalFormatConversionException on a mismatch such as %d given a double.
        summary = String.format(getString(R.string.stock_gem_deposit_hint),
        		mUserEntity.mPoint);
        PreferenceScreen screenGemDeposit = getPreferenceManager()
                .createPreferenceScreen(this);
        screenGemDeposit.setKey(KEY_STOCK_GEM_DEPOSIT);
        screenGemDeposit.setTitle(R.string.stock_gem_deposit);
        screenGemDeposit.setSummary(summary);
        // The TITLE extra is read back from the entry that was just titled, so it carries the
        // resolved title text rather than the resource id.
        screenGemDeposit.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_GEM_DEPOSIT)
        	.putExtra("TITLE", screenGemDeposit.getTitle()));
        // The entry is made non-persistent, so nothing is written to SharedPreferences under this
        // key. The default value is the current amount as a string; it is set at build time and
        // not updated on focus.
        screenGemDeposit.setDefaultValue(String.valueOf(mUserEntity.mPoint));
        screenGemDeposit.setPersistent(false);
        inlineDeposit.addPreference(screenGemDeposit);
        
        summary = String.format(getString(R.string.stock_gold_deposit_hint),
        		mUserEntity.getCurrentGold());
        PreferenceScreen screenGoldDeposit = getPreferenceManager()
                .createPreferenceScreen(this);
        screenGoldDeposit.setKey(KEY_STOCK_GOLD_DEPOSIT);
        screenGoldDeposit.setTitle(R.string.stock_gold_deposit);
        screenGoldDeposit.setSummary(summary);
        screenGoldDeposit.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_GOLD_DEPOSIT)
            .putExtra("TITLE", screenGoldDeposit.getTitle()));
        screenGoldDeposit.setDefaultValue(String.valueOf(mUserEntity.getCurrentGold()));
        screenGoldDeposit.setPersistent(false);
        inlineDeposit.addPreference(screenGoldDeposit);

        summary = String.format(getString(R.string.stock_food_deposit_hint),
        		mUserEntity.getCurrentFood());
        PreferenceScreen screenFoodDeposit = getPreferenceManager()
                .createPreferenceScreen(this);
        screenFoodDeposit.setKey(KEY_STOCK_FOOD_DEPOSIT);
        screenFoodDeposit.setTitle(R.string.stock_food_deposit);
        screenFoodDeposit.setSummary(summary);
        screenFoodDeposit.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_FOOD_DEPOSIT)
            .putExtra("TITLE", screenFoodDeposit.getTitle()));
        screenFoodDeposit.setDefaultValue(String.valueOf(mUserEntity.getCurrentFood()));
        screenFoodDeposit.setPersistent(false);
        inlineDeposit.addPreference(screenFoodDeposit);
        
        // No amount is formatted for this entry. The summary is the plain hint resource, and
        // neither a default value nor setPersistent(false) is set.
        PreferenceScreen screenTroopDeposit = getPreferenceManager()
                .createPreferenceScreen(this);
        screenTroopDeposit.setKey(KEY_STOCK_TROOP_DEPOSIT);
        screenTroopDeposit.setTitle(R.string.stock_troop_deposit);
        screenTroopDeposit.setSummary(R.string.stock_troop_deposit_hint);
        screenTroopDeposit.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_TROOP_DEPOSIT)
            .putExtra("TITLE", screenTroopDeposit.getTitle()));
        inlineDeposit.addPreference(screenTroopDeposit);
        
        PreferenceScreen screenItemDeposit = getPreferenceManager()
                .createPreferenceScreen(this);
        screenItemDeposit.setKey(KEY_STOCK_ITEM_DEPOSIT);
        screenItemDeposit.setTitle(R.string.stock_item_deposit);
        screenItemDeposit.setSummary(R.string.stock_item_deposit_hint);
        screenItemDeposit.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_ITEM_DEPOSIT)
            .putExtra("TITLE", screenItemDeposit.getTitle()));
        inlineDeposit.addPreference(screenItemDeposit);
        
        // Added to root after the whole deposit category, so all withdrawals list below all
        // deposits.
        PreferenceCategory inlineWithdraw = new PreferenceCategory(this);
        inlineWithdraw.setTitle(R.string.stock_withdraw);
        root.addPreference(inlineWithdraw);
        
        // The stock gem count is cast to long both here and for the default value, which drops any
        // fractional part, so the hint's placeholder must take an integer.
        summary = String.format(getString(R.string.stock_gem_withdraw_hint),
        		(long)mUserEntity.mStockPoint);
        PreferenceScreen screenGemWithdraw = getPreferenceManager()
                .createPreferenceScreen(this);
        screenGemWithdraw.setKey(KEY_STOCK_GEM_WITHDRAW);
        screenGemWithdraw.setTitle(R.string.stock_gem_withdraw);
        screenGemWithdraw.setSummary(summary);
        screenGemWithdraw.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_GEM_WITHDRAW)
        	.putExtra("TITLE", screenGemWithdraw.getTitle()));
        screenGemWithdraw.setDefaultValue(String.valueOf((long)(mUserEntity.mStockPoint)));
        screenGemWithdraw.setPersistent(false);
        inlineWithdraw.addPreference(screenGemWithdraw);
        
        // Gold and food withdrawals read stock counts from UserEntity by string key. Unlike the
        // gem withdrawal, they set no default value.
        summary = String.format(getString(R.string.stock_gold_withdraw_hint),
        		mUserEntity.getStockCount("gold"));
        PreferenceScreen screenGoldWithdraw = getPreferenceManager()
                .createPreferenceScreen(this);
        screenGoldWithdraw.setKey(KEY_STOCK_GOLD_WITHDRAW);
        screenGoldWithdraw.setTitle(R.string.stock_gold_withdraw);
        screenGoldWithdraw.setSummary(summary);
        screenGoldWithdraw.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_GOLD_WITHDRAW)
        	.putExtra("TITLE", screenGoldWithdraw.getTitle()));
        screenGoldWithdraw.setPersistent(false);
        inlineWithdraw.addPreference(screenGoldWithdraw);
        
        summary = String.format(getString(R.string.stock_food_withdraw_hint),
        		mUserEntity.getStockCount("food"));
        PreferenceScreen screenFoodWithdraw = getPreferenceManager()
                .createPreferenceScreen(this);
        screenFoodWithdraw.setKey(KEY_STOCK_FOOD_WITHDRAW);
        screenFoodWithdraw.setTitle(R.string.stock_food_withdraw);
        screenFoodWithdraw.setSummary(summary);
        screenFoodWithdraw.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_FOOD_WITHDRAW)
        	.putExtra("TITLE", screenFoodWithdraw.getTitle()));
        screenFoodWithdraw.setPersistent(false);
        inlineWithdraw.addPreference(screenFoodWithdraw);

        PreferenceScreen screenTroopWithdraw = getPreferenceManager()
                .createPreferenceScreen(this);
        screenTroopWithdraw.setKey(KEY_STOCK_TROOP_WITHDRAW);
        screenTroopWithdraw.setTitle(R.string.stock_troop_withdraw);
        screenTroopWithdraw.setSummary(R.string.stock_troop_withdraw_hint);
        screenTroopWithdraw.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_TROOP_WITHDRAW)
        	.putExtra("TITLE", screenTroopWithdraw.getTitle()));
        inlineWithdraw.addPreference(screenTroopWithdraw);
        
        PreferenceScreen screenItemWithdraw = getPreferenceManager()
                .createPreferenceScreen(this);
        screenItemWithdraw.setKey(KEY_STOCK_ITEM_WITHDRAW);
        screenItemWithdraw.setTitle(R.string.stock_item_withdraw);
        screenItemWithdraw.setSummary(R.string.stock_item_withdraw_hint);
        screenItemWithdraw.setIntent(new Intent(this, TransferActivity.class)
        	.putExtra("ACT", STOCK_ITEM_WITHDRAW)
        	.putExtra("TITLE", screenItemWithdraw.getTitle()));
        inlineWithdraw.addPreference(screenItemWithdraw);
        
        return root;
    }
    
    /**
     * Re-registers the binder's handler each time the activity comes back to the front, while bind
     * and unbind stay tied to onCreate and onDestroy.
     */
    @Override
    protected void onResume(){
    	super.onResume();
        mBinder.setHandler();
    	
    }
    
    @Override
	public void onDestroy() {
		// Unbinds before super.onDestroy(), pairing with the bind done in onCreate.
		mBinder.unbind();
		
		super.onDestroy();
	}
    
    /**
     * Called on every focus change but acts only on gaining focus, e.g. when TransferActivity
     * closes. It rewrites all ten summaries with the same formats as createPreferenceHierarchy, so
     * the two must be kept in step.
     */
    @Override
    public void onWindowFocusChanged(boolean focus) {
    	if (focus){
	    	String summary = String.format(getString(R.string.stock_gem_deposit_hint),
	        		mUserEntity.mPoint);
	        getPreferenceScreen().findPreference(KEY_STOCK_GEM_DEPOSIT).setSummary(summary);
	        
	        summary = String.format(getString(R.string.stock_gold_deposit_hint),
	        		mUserEntity.getCurrentGold());
	        getPreferenceScreen().findPreference(KEY_STOCK_GOLD_DEPOSIT).setSummary(summary);
	        
	        summary = String.format(getString(R.string.stock_food_deposit_hint),
	        		mUserEntity.getCurrentFood());
	        getPreferenceScreen().findPreference(KEY_STOCK_FOOD_DEPOSIT).setSummary(summary);
	        
	        // Troop and item hints are fixed strings, so these four assignments give the same text
	        // as at build time.
	        summary = getString(R.string.stock_troop_deposit_hint);
	        getPreferenceScreen().findPreference(KEY_STOCK_TROOP_DEPOSIT).setSummary(summary);

	        summary = getString(R.string.stock_item_deposit_hint);
	        getPreferenceScreen().findPreference(KEY_STOCK_ITEM_DEPOSIT).setSummary(summary);
	      
	        summary = String.format(getString(R.string.stock_gem_withdraw_hint),
	        		(long)mUserEntity.mStockPoint);
	        getPreferenceScreen().findPreference(KEY_STOCK_GEM_WITHDRAW).setSummary(summary);
	        
	        summary = String.format(getString(R.string.stock_gold_withdraw_hint),
	        		mUserEntity.getStockCount("gold"));
	        getPreferenceScreen().findPreference(KEY_STOCK_GOLD_WITHDRAW).setSummary(summary);
	        
	        summary = String.format(getString(R.string.stock_food_withdraw_hint),
	        		mUserEntity.getStockCount("food"));
	        getPreferenceScreen().findPreference(KEY_STOCK_FOOD_WITHDRAW).setSummary(summary);
	        
	        summary = getString(R.string.stock_troop_withdraw_hint);
	        getPreferenceScreen().findPreference(KEY_STOCK_TROOP_WITHDRAW).setSummary(summary);
	        
	        summary = getString(R.string.stock_item_withdraw_hint);
	        getPreferenceScreen().findPreference(KEY_STOCK_ITEM_WITHDRAW).setSummary(summary);
	        
    	}
    }
}
