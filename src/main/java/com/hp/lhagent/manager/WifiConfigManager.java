package com.hp.lhagent.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.model.ProxyProperties;
import com.hp.lhagent.model.WLANProperties;
import com.hp.lhagent.model.lpolicy.WiFiCatalogItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WifiConfigManager {
  
  private static final String TAG = WifiConfigManager.class.getSimpleName();

  public static final int WIFI_MAX_PRIORITY_DELTA = 100;

  private static WifiConfigManager instance = null;
  private Context mContext = null;

  protected WifiConfigManager() {
    // Just to avoid instantiate.
  }

  protected WifiConfigManager(Context context) {
    LogUtil.d(TAG, "Into NetworkManager constructor");
    mContext = context;
  }

  public static WifiConfigManager getInstance(Context context) {
    // The context from the first call is kept, and later contexts are ignored.
    if (instance == null) {
      instance = new WifiConfigManager(context);
    }

    return instance;
  }

  /**
   *
   * @param newCatalog   Pass the WiFiCatalogs you want to set
   * @param oldCatalog   Pass the WiFiCatalogs from which you want to set
   *
   * @return boolean representing the status as result of update.
   */
  public boolean updateWifiConfig(WiFiCatalogItem newCatalog, WiFiCatalogItem oldCatalog) {
    if (newCatalog == null || oldCatalog == null) {
      throw new IllegalArgumentException("Passed WiFiCatalogItem cannot be NULL");
    }

    boolean succeeded = true;
    WifiConfiguration conf = new WifiConfiguration();
    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    conf.networkId = oldCatalog.mNetworkId;
    ProxyProperties oldProxyProperties = oldCatalog.mProxyProperties;
    ProxyProperties newProxyProperties = newCatalog.mProxyProperties;
    WLANProperties oldWLANProperties = oldCatalog.mWLANProperties;
    WLANProperties newWLANProperties = newCatalog.mWLANProperties;

    // Set priority
    // Indicates to connect and a increment in priority related to other
    // available wifi network
    if (newWLANProperties.mAutoJoin && !oldWLANProperties.mAutoJoin) {
      // Newly auto-joined networks are ranked above every configured network. For example, if the
      // highest existing priority is 7, this one gets 107.
      conf.priority = (getMaxPriority() + WIFI_MAX_PRIORITY_DELTA);
    }
    // Auto join turned off: drop to the lowest priority.
    else if (!newWLANProperties.mAutoJoin && oldWLANProperties.mAutoJoin) {
      conf.priority = 0;
    }

    // Set SSID, in [""] format: a bare SSID would be read as hex.

    if ((TextUtils.isEmpty(newWLANProperties.mSSID) && !TextUtils.isEmpty(oldWLANProperties.mSSID))
        || (!TextUtils.isEmpty(newWLANProperties.mSSID) && !TextUtils.isEmpty(oldWLANProperties.mSSID)
        && !TextUtils.equals(newWLANProperties.mSSID, oldWLANProperties.mSSID))) {
      conf.SSID = "\"" + newWLANProperties.mSSID + "\"";
    }

    // Proxy Settings.
    if (!oldProxyProperties.equals(newProxyProperties)
        && newProxyProperties != null
        && true == newProxyProperties.mIsEnabled) {
      setWifiProxySettings(conf, newProxyProperties);
    }

    // Update Network.
    int nwId = wifiManager.updateNetwork(conf);
    // updateNetwork returns -1 on failure.
    if (nwId <= -1) {
      succeeded = false;
    }
    return succeeded;
  }

  /**
   * Register to AccessPoint and add the network to existing configured networks.
   * @param wifiCatalogItem
   * @return boolean representing the status as result of add.
   */
  public boolean addWifiConfig(WiFiCatalogItem wifiCatalogItem) {

    boolean result = false; // Assume NW configuration failed.
    LogUtil.d(TAG, "Inside addWifiConfig...");
    if (wifiCatalogItem == null) {
      throw new IllegalArgumentException("wifiCatalogItem can not be NULL #");
    }
    
    // Must run before mPassword is read below for the WEP key or PSK.
    wifiCatalogItem.decryptPasswords(mContext);

    WLANProperties wlanProperties = wifiCatalogItem.mWLANProperties;
    ProxyProperties proxyProperties = wifiCatalogItem.mProxyProperties;

    String wifiName = wlanProperties.mSSID;

    WifiConfiguration conf = new WifiConfiguration();
    conf.SSID = "\"" + wifiName + "\"";

    // Set SecurityMode - None, WEP, PSK
    String security = wlanProperties.mSecurity;
    LogUtil.d(TAG, "Security Type :: " + security);
    if ("WEP".equalsIgnoreCase(security)) {
      // TODO: set according to variable.
      conf.wepKeys[0] = wlanProperties.mPassword;
      conf.wepTxKeyIndex = 0;
      conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); // TODO:
                                                       // Hardcoded
                                                       // value.
    } else if ("NONE".equalsIgnoreCase(security)) {
      conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    } else if ("WPA".equalsIgnoreCase(security)
        || "WPA2".equalsIgnoreCase(security)
        || "WPA/WPA2 PSK".equalsIgnoreCase(security)) {
      // The quotes mark the PSK as an ASCII passphrase rather than a hex key.
      conf.preSharedKey = "\"" + wlanProperties.mPassword + "\"";
      conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); // TODO:
                                                      // Hardcoded
                                                      // value.
      conf.status = WifiConfiguration.Status.ENABLED;

      conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // TODO:
                                                       // hardcoded
                                                       // value
      conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

      conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

      conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

      conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
    }

    // Set Security details.
    // Possible values TKIP,AES,WEP,NONE
    String securityDetails = wlanProperties.mSecurityDetail;
    // These ciphers are added to the bits already set by the security mode above, never replacing
    // them.
    if ("TKIP".equalsIgnoreCase(securityDetails)) {
      conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
      conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    } else if ("AES".equalsIgnoreCase(securityDetails)) {
      conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);// Enables
                                                         // AES
      conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    } else if ("WEP".equalsIgnoreCase(securityDetails)) {
      conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
      conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
    } else if ("NONE".equalsIgnoreCase(securityDetails)) {
      conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
    }

    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    // Networks proxy settings.
    if (proxyProperties != null) {
      if (true == proxyProperties.mIsEnabled) {
        setWifiProxySettings(conf, proxyProperties);
      }
    }

    // Set Network priority.
    if (true == wlanProperties.mAutoJoin) {
      conf.priority = (getMaxPriority() + WIFI_MAX_PRIORITY_DELTA);
    }

    // Add the network and connect to it when auto join is set.
    int newNetworkId = wifiManager.addNetwork(conf);
    wifiCatalogItem.mNetworkId = newNetworkId;
    // mNetworkId is set before isConfigured is called, so the result reflects the id that
    // addNetwork returned.
    result = wifiCatalogItem.isConfigured();
    if (true == result && true == wlanProperties.mAutoJoin) {
      // The true argument asks the system to disable the other networks so that this one is tried.
      // The network is saved, and Wi-Fi is switched on in case it is off.
      wifiManager.enableNetwork(newNetworkId, true);
      wifiManager.saveConfiguration();
      wifiManager.setWifiEnabled(true);
    }
    return result;

  }

  public int getMaxPriority() {
    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
    // Starts at 0, so negative priorities are ignored, and an empty or null list yields 0.
    int priority = 0;

    if (configurations != null) {
      for (final WifiConfiguration config : configurations) {
        if (config.priority > priority) {
          priority = config.priority;
        }
      }
    }
    return priority;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void setWifiProxySettings(WifiConfiguration config, ProxyProperties addNetworkProxyProperties) {

    // Below API 21 the proxy lives on a LinkProperties object inside the config and is set through
    // the android.net.ProxyProperties class, all reached by reflection. Any exception is printed
    // and swallowed, so the caller cannot tell whether the proxy was applied. On API levels above
    // 21 this method changes nothing.
    if (Build.VERSION.SDK_INT < 21) {
      try {

        Object linkProperties = getField(config, "linkProperties");
        if (linkProperties == null) {
          return;
        }

        Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
        Class[] setHttpProxyParams = new Class[1];
        setHttpProxyParams[0] = proxyPropertiesClass;
        Class lpClass = Class.forName("android.net.LinkProperties");
        Method setHttpProxy = lpClass.getDeclaredMethod("setHttpProxy", setHttpProxyParams);
        setHttpProxy.setAccessible(true);

        Class[] proxyPropertiesCtorParamTypes = new Class[3];
        proxyPropertiesCtorParamTypes[0] = String.class; // proxy host
        proxyPropertiesCtorParamTypes[1] = int.class; // proxy port
        proxyPropertiesCtorParamTypes[2] = String.class; // exclusionList

        Constructor proxyPropertiesCtor = proxyPropertiesClass
            .getConstructor(proxyPropertiesCtorParamTypes);

        Object[] proxyPropertiesCtorParams = new Object[3];
        URL proxyUrl = new URL(addNetworkProxyProperties.mHttpProxyUri);
        proxyPropertiesCtorParams[0] = proxyUrl.getHost(); // Host
        // URL.getPort() returns -1 when the proxy URI has no explicit port, and the URL's default
        // port is used instead. The exception list is not used on this path, so the exclusion list
        // is always null.
        proxyPropertiesCtorParams[1] = proxyUrl.getPort() == -1 ? proxyUrl.getDefaultPort() : proxyUrl.getPort(); // Port Number
        proxyPropertiesCtorParams[2] = null;// Exclusion list.
        Object proxySettings = proxyPropertiesCtor.newInstance(proxyPropertiesCtorParams);

        Object[] params = new Object[1];
        params[0] = proxySettings;
        setHttpProxy.invoke(linkProperties, params);

        // Enable Proxy Settings
        setProxySettings("STATIC", config);

      } catch (Exception e) {
        e.printStackTrace();
      }
    } 
    else if (Build.VERSION.SDK_INT == 21) {
      try {
        URL proxyUrl = new URL(addNetworkProxyProperties.mHttpProxyUri);
        String host = proxyUrl.getHost();
        int port = proxyUrl.getPort() == -1 ? proxyUrl.getDefaultPort() : proxyUrl.getPort();
        String exclusionList = addNetworkProxyProperties.mExceptions;

        // constructing ProxyInfo object using reflection
        Constructor<?> constructor = ProxyInfo.class.getConstructor(String.class, int.class, String.class);
        ProxyInfo mHttpProxy = (ProxyInfo) constructor.newInstance(host, port, exclusionList);

        // constructing IpConfiguration object using reflection
        Class<?> ipConfigClass = Class.forName("android.net.IpConfiguration");
        Object ipConfigObject = ipConfigClass.newInstance();
        Method setHttpProxy = ipConfigClass.getDeclaredMethod("setHttpProxy", ProxyInfo.class);
        setHttpProxy.setAccessible(true);
        setHttpProxy.invoke(ipConfigObject, mHttpProxy);
        Method getHttpProxySettings = ipConfigClass.getDeclaredMethod("getProxySettings");
        getHttpProxySettings.setAccessible(true);
        // constructing WifiConfiguration method using reflection
        Method setProxy = config.getClass().getDeclaredMethod("setProxy",
          getHttpProxySettings.invoke(ipConfigObject).getClass(), ProxyInfo.class);
        setProxy.setAccessible(true);
        // enable proxy settings using reflection
        setEnumField(ipConfigObject, "STATIC", "proxySettings");
        setProxy.invoke(config, getHttpProxySettings.invoke(ipConfigObject), mHttpProxy);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static Object getField(Object obj, String name) throws SecurityException, NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException {
    // getField only finds public fields, including inherited ones.
    Field f = obj.getClass().getField(name);
    Object out = f.get(obj);
    return out;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void setEnumField(Object obj, String value, String name) throws SecurityException,
      NoSuchFieldException,
      IllegalArgumentException, IllegalAccessException {
    Field f = obj.getClass().getField(name);
    // Enum.valueOf throws IllegalArgumentException if value is not a constant of the field's enum
    // type.
    f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
  }

  public void setProxySettings(String assign, WifiConfiguration wifiConf) throws SecurityException,
      IllegalArgumentException,
      NoSuchFieldException, IllegalAccessException {
    setEnumField(wifiConf, assign, "proxySettings");
  }

  /**
   * Forget network for given network Id.
   * @param networkId
   * @return boolean representing the status as result of forget|remove.
   */
  public boolean forget(int networkId) {

    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    return wifiManager.removeNetwork(networkId);
  }

  /**
   * @param wifiList
   * @return boolean representing the status as result of forget|remove.
   */
  public boolean forget(ArrayList<WiFiCatalogItem> wifiList) {
    boolean result = true;
    if (wifiList == null) {
      throw new IllegalArgumentException("WiFi List can not be null #");
    }

    for (WiFiCatalogItem wifi : wifiList) {
      // Every item is passed to forget(int); one failed removal makes the result false. An
      // empty list returns true.
      result = forget(wifi.mNetworkId) && result;
    }
    return result;
  }

  /**
   * @param ssid
   * @return network id of the first configured network matching the given ssid, or -1.
   */
  private int getNetworkId(String ssid) {
    int networkId = -1;
    WifiConfiguration config = null;
    
    if (TextUtils.isEmpty(ssid)) {
      return networkId;
    }

    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    if (configuredNetworks != null) {
      for (WifiConfiguration tConfig : configuredNetworks) {
        // The stored SSID may be quoted or bare, so both forms are matched. Only the first match
        // is returned.
        if (true == tConfig.SSID.equals("\"" + ssid + "\"")
            || true == tConfig.SSID.equals(ssid)) {
          config = tConfig;
          return (config.networkId);
        }
      }
    }

    return networkId;
  }

  public void performComplianceCheck() {
    ArrayList<WiFiCatalogItem> wifiList = WiFiCatalogItem.restoreAll(mContext);
    int networkId = -1;
    for (WiFiCatalogItem wifi : wifiList) {
      networkId = getNetworkId(wifi.mWLANProperties.mSSID);
      // The network is re-added when the system no longer knows the SSID or when its id differs
      // from the stored one. All entries with that SSID are forgotten first, so only the new one
      // remains. An item with an empty SSID reaches forgetExistingNetworks, which throws.
      if (networkId != wifi.mNetworkId || networkId == -1) {
        forgetExistingNetworks(wifi.mWLANProperties.mSSID);
        addWifiConfig(wifi);
      }
      // Runs for every item, so the mNetworkId set by addWifiConfig is saved.
      wifi.insertOrUpdateSetting(mContext);
    }

  }

  /**
   * @param ssid
   * @return ArrayList of network id matching the given ssid.
   */
  private ArrayList<Integer> getNetworkIds(String ssid) {
    ArrayList<Integer> networkIds = new ArrayList<Integer>();
    WifiConfiguration config = null;
    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    if (configuredNetworks != null) {
      for (WifiConfiguration tConfig : configuredNetworks) {
        if (true == tConfig.SSID.equals("\"" + ssid + "\"")
            || true == tConfig.SSID.equals(ssid)) {
          config = tConfig;
          networkIds.add(config.networkId);
        }
      }
    }

    return networkIds;
  }

  /**
   * Forgets every configured network matching the given ssid.
   * @param ssid
   */
  public void forgetExistingNetworks(String ssid) {
    if (true == TextUtils.isEmpty(ssid)) {
      throw new IllegalArgumentException("Invalid SSID " + ssid);
    }

    ArrayList<Integer> matchingNetworks = getNetworkIds(ssid);
    for (int nwId : matchingNetworks) {
      forget(nwId);
    }
  }
}
