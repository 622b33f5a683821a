package com.hp.apmagent.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.hp.apmagent.model.ProxyProperties;
import com.hp.apmagent.model.WLANProperties;
import com.hp.apmagent.model.lpolicy.WiFiCatalogItem;
import com.hp.dmapplib.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton wrapper that adds, updates, removes and re-checks saved Wi-Fi networks through
 * WifiManager.
 */
public class WifiConfigManager  {

	private static final String TAG = WifiConfigManager.class.getSimpleName();	
	private static WifiConfigManager instance = null;	
	private Context mContext =  null;
	public static final int WIFI_MAX_PRIORITY_DELTA = 100;


	/**
	 * Constructor for WifiConfigManager class
	 */
	protected WifiConfigManager(){

	}

	protected WifiConfigManager(Context context) {
		super();
		LogUtil.d(TAG, "Into NetworkManager constructor");
		mContext = context;
	}

	/**
	 * Provides WifiConfigManager instance
	 * @return WifiConfigManager instance
	 */
	public static WifiConfigManager getInstance(Context context){
		// The first caller's context is kept, and contexts passed on later calls are ignored.
		if(null== instance){
			instance = new WifiConfigManager(context);			
		}		
		return instance;
	}

	/**
	 * Update the Wi-Fi settings for a given WiFiCatalogItem
	 * @param newCatalog New WiFICatalogItem containing latest settings
	 * @param oldCatalog Old WiFiCatalogItem containing original settings
	 * @return true for success , false in the case of failure update
	 */
	public boolean updateWifiConfig(WiFiCatalogItem newCatalog, WiFiCatalogItem oldCatalog){
		if( newCatalog == null || oldCatalog == null ){
			throw new IllegalArgumentException("Passed WiFiCatalogItem cannot be NULL");
		}
		WifiConfiguration conf = new WifiConfiguration();
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	
		//TODO: perform null checks
		conf.networkId = oldCatalog.mNetworkId;
		ProxyProperties oldProxyProperties = oldCatalog.mProxyProperties;
		final ProxyProperties newProxyProperties = newCatalog.mProxyProperties;
		final WLANProperties oldWLANProperties = oldCatalog.mWLANProperties;
		final WLANProperties newWLANProperties = newCatalog.mWLANProperties;
		
		//If user changed Auto-join flag from false to true , update priority
		//user else if user changed Auto-join flag from true to false
		// update priority
		if(newWLANProperties.mAutoJoin && !oldWLANProperties.mAutoJoin){
			
			// Puts the network above every saved one. For example, a highest saved priority of 40
			// gives 140.
			conf.priority = getMaxPriority() + WIFI_MAX_PRIORITY_DELTA ;	
		}
		else if(!newWLANProperties.mAutoJoin && oldWLANProperties.mAutoJoin) {
			conf.priority = 0;			
		}


		//If user updated SSID	or it got changed because of compliance enforcement, 
		//update the settings
		if((TextUtils.isEmpty(newWLANProperties.mSSID) && !TextUtils.isEmpty(oldWLANProperties.mSSID)) 
				||(!TextUtils.isEmpty(newWLANProperties.mSSID) && !TextUtils.isEmpty(oldWLANProperties.mSSID))  
				&& !newWLANProperties.mSSID.equals(oldWLANProperties.mSSID)){
			// The SSID is wrapped in double quotes, so MyNet is stored as "MyNet"; a bare SSID
			// would be read as hex.
			conf.SSID = "\"" + newWLANProperties.mSSID + "\""; //SSID name
		}		


		//If user changed proxy details
		//update proxy details
		if(!oldProxyProperties.equals(newProxyProperties) && null !=newProxyProperties && true == newProxyProperties.mIsEnabled){
			try {
				setWifiProxySettings(conf, newProxyProperties);
			} catch (IllegalStateException e) {
				return false;
			}
		}
		else if(oldProxyProperties.mIsEnabled && (null == newProxyProperties || !newProxyProperties.mIsEnabled)){
			if(!clearWifiProxySettings(conf)){
				return false;
			}
		}		
	
		// updateNetwork returns -1 on failure. Only the fields set above are sent for the existing
		// network id.
		final int netId = wifiManager.updateNetwork(conf);
		if (netId <= -1)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Add WiFi configuration to the existing list of WiFi configurations
	 * @param wifiCatalogItem  Wi-Fi catalog item containing the Wi-Fi settings to be added
	 * @return true for success ,false for failure in configuring Wi-Fi
	 */
	// TODO: change below return type to NetworkId
	public boolean addWifiConfig(WiFiCatalogItem wifiCatalogItem){
		LogUtil.d(TAG, "Inside addWifiConfig...");

		if(null == wifiCatalogItem){
			throw new IllegalArgumentException("wifiCatalogItem can not be NULL #");
		}
		//decrypt passwords
		wifiCatalogItem.decryptPasswords(mContext);
		final WLANProperties wlanProperties = wifiCatalogItem.mWLANProperties;
		final ProxyProperties proxyProperties = wifiCatalogItem.mProxyProperties;

		String wifiName = wlanProperties.mSSID;



		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + wifiName + "\""; //SSID name

		//Trying to retrieve Security Type

		String security = wlanProperties.mSecurity;

		LogUtil.d(TAG, "Security Type :: " + security);

		/*Security type values are WPA/WPA2/WEP/NONE*/
		if ("WEP".equalsIgnoreCase(security)) {
			conf.wepKeys[0] = wlanProperties.mPassword;
			conf.wepTxKeyIndex = 0;
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedGroupCiphers.set(WifiConfiguration.AuthAlgorithm.OPEN);
		}
		else if ("NONE".equalsIgnoreCase(security)) {
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else if("WPA".equalsIgnoreCase(security) || "WPA2".equalsIgnoreCase(security) ||"WPA/WPA2 PSK".equalsIgnoreCase(security)) {
			// Quotes mark the key as an ASCII passphrase rather than a hex key.
			conf.preSharedKey = "\"" + wlanProperties.mPassword + "\"";
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.status = WifiConfiguration.Status.ENABLED;
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		}

		/*level of security: 
		 * TKIP/AES/WEP/NONE
		 * */

		final String securityDetails = wlanProperties.mSecurityDetail;
		// These bits are added to those already set by the security type and none are cleared. For
		// example, WPA with detail TKIP still keeps CCMP from the block above.
		if ("TKIP".equalsIgnoreCase(securityDetails)) {
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		}
		else if ("AES".equalsIgnoreCase(securityDetails)) {
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		}
		else if ("WEP".equalsIgnoreCase(securityDetails)) {
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		}
		else if ("NONE".equalsIgnoreCase(securityDetails)) {
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
		}


		/*Adding into device!*/
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

		//Modify the proxy details
		if(null != proxyProperties && true == proxyProperties.mIsEnabled ){
			try {
				setWifiProxySettings(conf, proxyProperties);
			} catch (IllegalStateException e) {
				return false;
			}
		}

		//Add priority for configuration
		if(true == wlanProperties.mAutoJoin){
			conf.priority = getMaxPriority() + WIFI_MAX_PRIORITY_DELTA ;
		}

		
		// addNetwork returns -1 on failure. The id is stored in the item either way, and
		// isConfigured decides the result.
		int netId = wifiManager.addNetwork(conf);
		wifiCatalogItem.mNetworkId = netId;
		final boolean configStatus = wifiCatalogItem.isConfigured();
		
		/*If configured properly and auto-join is set, enable it */
		if(true == configStatus && true == wlanProperties.mAutoJoin) {
			// Passing true disables the other configured networks so this one is tried first.
			// Enabling happens only when the add succeeded and auto-join is set.
			wifiManager.enableNetwork(netId, true);
			wifiManager.saveConfiguration();
			wifiManager.setWifiEnabled(true);
		}

		
		return configStatus;

	}

	/*Returns maximum priority for configuration*/
	public int getMaxPriority(){
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);	
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		// Starting at 0 means a null or empty list, or only negative priorities, yields 0.
		int maxPriority = 0;
		if(null != configuredNetworks){
			for(WifiConfiguration config : configuredNetworks){
				if(config.priority > maxPriority){
					maxPriority = config.priority;
				}
			}
		}
		return maxPriority;
	}

	/** Applies the proxy settings through hidden APIs, before and on Lollipop */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setWifiProxySettings(WifiConfiguration config, ProxyProperties proxyProperties)
	{ 
		//only works for WifiConfiguration
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				Object linkProperties = getField(config, "linkProperties");
				if(linkProperties != null) {

					Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
					Class[] setHttpProxyParams = new Class[1];
					setHttpProxyParams[0] = proxyPropertiesClass;

					Class lpClass = Class.forName("android.net.LinkProperties");
					Method setHttpProxy = lpClass.getDeclaredMethod("setHttpProxy", setHttpProxyParams);
					setHttpProxy.setAccessible(true);

					Class[] proxyPropertiesCtorParamTypes = new Class[3];
					proxyPropertiesCtorParamTypes[0] = String.class;
					proxyPropertiesCtorParamTypes[1] = int.class;
					proxyPropertiesCtorParamTypes[2] = String.class;

					Constructor proxyPropertiesCtor = proxyPropertiesClass.getConstructor(proxyPropertiesCtorParamTypes);

					Object[] proxyPropertiesCtorParams = new Object[3];
					// A URL without an explicit port makes getPort return -1, and the URL's
					// default port is used instead.
					URL proxyUrl = new URL(proxyProperties.mHttpProxyUri); 
					proxyPropertiesCtorParams[0] = proxyUrl.getHost();  
					proxyPropertiesCtorParams[1] = proxyUrl.getPort() == -1 ? proxyUrl.getDefaultPort() : proxyUrl.getPort();
					// No exclusion list is applied before Lollipop. On API 21 mExceptions is used.
					proxyPropertiesCtorParams[2] = null;        

					Object proxySettings = proxyPropertiesCtor.newInstance(proxyPropertiesCtorParams);  

					Object[] params = new Object[1];  
					params[0] = proxySettings;  

					setHttpProxy.invoke(linkProperties, params);
					setProxySettings("STATIC",config);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		} 
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				URL proxyUrl = new URL(proxyProperties.mHttpProxyUri);
				String host = proxyUrl.getHost();
				int portStr   = proxyUrl.getPort() == -1 ? proxyUrl.getDefaultPort() : proxyUrl.getPort();
				String exclusionList = proxyProperties.mExceptions;

				Constructor<ProxyInfo> httpProxyCtor = ProxyInfo.class.getConstructor(String.class, int.class, String.class);

				ProxyInfo mHttpProxy = httpProxyCtor.newInstance(host, portStr, exclusionList);

				Class ipConfigurationClass = Class.forName("android.net.IpConfiguration");
				Object ipConfigurationClassObject = ipConfigurationClass.newInstance();

				Method setHttpProxy = ipConfigurationClass.getDeclaredMethod("setHttpProxy", ProxyInfo.class);
				setHttpProxy.setAccessible(true);
				setHttpProxy.invoke(ipConfigurationClassObject, mHttpProxy);

				Method getHttpProxySettings = ipConfigurationClass.getDeclaredMethod("getProxySettings");
				getHttpProxySettings.setAccessible(true);

				// The first parameter type of setProxy is taken from the runtime class of the
				// value getProxySettings returns, which is the hidden proxy settings enum type.
				Method setProxy = config.getClass().getDeclaredMethod("setProxy", getHttpProxySettings.invoke(ipConfigurationClassObject).getClass(), ProxyInfo.class);
				setProxy.setAccessible(true);

				setEnumField(ipConfigurationClassObject, "STATIC", "proxySettings");

				setProxy.invoke(config, getHttpProxySettings.invoke(ipConfigurationClassObject), mHttpProxy);
			} catch (Exception e)
			{
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}

	}

	/** Sets the proxy settings of config to NONE up to Lollipop, as setWifiProxySettings sets them there; returns false if that could not be done */
	private boolean clearWifiProxySettings(WifiConfiguration config) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				setProxySettings("NONE", config);
			} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				Class proxySettingsClass = Class.forName("android.net.IpConfiguration$ProxySettings");
				Method setProxy = config.getClass().getDeclaredMethod("setProxy", proxySettingsClass, ProxyInfo.class);
				setProxy.setAccessible(true);
				setProxy.invoke(config, Enum.valueOf((Class<Enum>) proxySettingsClass, "NONE"), null);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Object getField(Object obj, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		// getField finds public fields only, including inherited ones.
		Field f = obj.getClass().getField(name);
		Object out = f.get(obj);
		return out;
	}

	/** Sets the named public enum field of obj to the constant with the given name */
	public void setEnumField(Object obj, String value, String name) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		Field f = obj.getClass().getField(name);
		// Enum.valueOf throws IllegalArgumentException if the value names no constant of the
		// field's enum type.
		f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
	}

	public void setProxySettings(String assign, WifiConfiguration wifiConf) throws SecurityException,
	IllegalArgumentException, NoSuchFieldException, IllegalAccessException
	{   
		setEnumField(wifiConf, assign, "proxySettings");
	}

	/**
	 * Forget the Network for given Network ID
	 * @param netWorkId Network ID
	 */
	public boolean forget(int netWorkId)
	{ 		
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// removeNetwork returns false when the id cannot be removed.
		return wifiManager.removeNetwork(netWorkId);
	}

	public boolean forget(ArrayList<WiFiCatalogItem> wifiList){  	
		if(null == wifiList){
			throw new IllegalArgumentException("WiFi List can not be null #");
		}  	
		boolean result = true;
		for(WiFiCatalogItem wifi : wifiList) {   		
			result = forget(wifi.mNetworkId) && result;
		}  	
		return result;  
	}
	


	
	//returns network ID for given SSID. If SSID is not present then return -1 /  ERROR
	private int getNetworkId(String ssid){
		int networkId = -1;
		if(!TextUtils.isEmpty(ssid)){
			WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);	
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			if(null != configuredNetworks){
				for(WifiConfiguration config : configuredNetworks){
					// Accepts both the quoted and the bare SSID form. Only the first match is
					// returned.
					if( true != config.SSID.equals("\"" + ssid + "\"") && true != config.SSID.equals(ssid) ){					
						continue;				
					}
					else {
						networkId = config.networkId;
						break;
					}

				}
			}
		}
		return networkId;
	}
	
	public void performComplianceCheck(){
		//get all saved WiFI
		ArrayList<WiFiCatalogItem> wifiList = WiFiCatalogItem.restoreAll(mContext);
		for(WiFiCatalogItem wifi : wifiList){
			final int netWorkId = getNetworkId(wifi.mWLANProperties.mSSID);
		
			/*compare network IDs, if it is same
			 * apply it*/
			if( netWorkId != wifi.mNetworkId || netWorkId ==-1){
				/*If network ID saved not match with existing network ID
				 *delete existing one's and saved newly one for tracking*/
				forgetExistingNetworks(wifi.mWLANProperties.mSSID);
				addWifiConfig(wifi);			
			}
			// Every restored item is written back, including ones that were left unchanged.
			wifi.insertOrUpdateSetting(mContext);
		}

	}
	
	private ArrayList<Integer> getNetworkIds(String ssid){
		ArrayList<Integer> networkIds = new ArrayList<Integer>();
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);	
		List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
		if(null != configuredNetworks){
			for(WifiConfiguration config : configuredNetworks){
				// Unlike getNetworkId, this keeps every match, so all same-named entries are
				// found.
				if( true != config.SSID.equals("\"" + ssid + "\"") && true != config.SSID.equals(ssid) ){					
					continue;				
				}
				else {
					networkIds.add(config.networkId);
				}

			}
		}
		return networkIds;
	}
	
	/**
	 * This API forget automatically all the SSID of same name.
	 * SSID is a non-empty string value.
	 * @param ssid
	 */
	public void forgetExistingNetworks(String ssid){
		// Empty or null SSIDs are rejected before any network is looked up.
		if(true == TextUtils.isEmpty(ssid)){
			throw new IllegalArgumentException("Invalid SSID " + ssid);
		}
		final ArrayList<Integer> matchingNetworks = getNetworkIds(ssid);
		for(int nwId : matchingNetworks){
			forget(nwId);
		}
	}


}
