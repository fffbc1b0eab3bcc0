package com.qualcomm.qti.qms.service.connectionsecurity.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>DnsAuditorList transparently provides a list of DNS domains in order to audit DNS.</p>
 */
class DnsAuditorList {

    private static final String TAG = "DnsAuditorList";

    // key of the global domain list in the JSON domains file
    private static final String GLOBAL_KEY = "GLOBAL";

    // above this list size, only this many domains are drawn at random
    private static final int MAX_RANDOM_DOMAINS = 24;

    // domains that are always used
    private static final String[] DEFAULT_DOMAINS =
            { "cnn.com", "example.com", "facebook.com", "microsoft.com", "mail.vendor.example" };

    private final Context context;

    /**
     * Stays true until resetInitialized(), so the file is read for the global list and the known
     * country keys only once.
     */
    private boolean initialized = false;

    /**
     * Holds both a manual override and the cached detected code. Only null triggers detection
     * again, so a detected or set empty string is kept and returned as is.
     */
    private String countryOverride = null;

    /**
     * Every top-level key of the domains file, GLOBAL included. It is replaced only by a global
     * load.
     */
    private Collection<String> knownCountries = null;

    /**
     * countryEntry is the last country looked up, whether or not the file had a list for it.
     */
    private CountryDomains globalEntry = null, countryEntry = null;

    /**
     * Must be set before the first getAuditDomains() call. With a null path, new File() throws
     * outside the read's try block.
     */
    private String filePath;

    DnsAuditorList(Context context) {
        this.context = context;
    }

    private int checkLocationPermission() {
        return context.checkPermission(
                "android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid());
    }
    /**
     * Returns null when the asset cannot be opened or read. A short read is only logged.
     */
    private String readAssetDomains(){
        try {
            InputStream is = context.getAssets().open("audit_domains.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            final int nbRead = is.read(buffer);
            if(nbRead != buffer.length){
                Log.e(TAG, "Failed to read assets!");
            }
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Order is location, then telephony, then locale, and the first non-empty answer wins. The
     * result is cached in countryOverride, so later calls skip detection unless it came back null.
     */
    private String getCountryCode() {
        if (countryOverride != null) {
            return countryOverride;
        }

        // try device to retrieve the country
        // we try location first, then telephony service, and finally, local info (where the local country does not mean that the user is in there !)

        countryOverride = getLocationCountry();

        // An empty code counts as missing, so the next source is tried.
        if ((countryOverride == null) || countryOverride.isEmpty()) {
            // fallback to telephony service
            countryOverride = getTelephonyCountry();

            if ((countryOverride == null) || countryOverride.isEmpty()) {
                // fallback to locale
                countryOverride = getLocaleCountry();
            }
        }

        Log.e(TAG, "Country Code = [" + countryOverride + "]");

        return countryOverride;
    }

    /**
     * Only reads configuration and makes no online query. On N and later the first, preferred
     * locale is used, and an empty list gives null. Locale.getCountry() gives "" when the locale
     * has no country.
     */
    private String getLocaleCountry() {
        String country = null;
        // use locale to detect the country
        // (note: here, we use a trick here, we don't perform an IP geolocation or a GPS geolocation to retrieve the actual country, we just usei18n settings
        // and so we don't perform any online query.)

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Locale loc = context.getResources().getConfiguration().locale;
            country = loc.getCountry();
        } else{
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            if(!locales.isEmpty()){
                Locale locale = locales.get(0);
                country = locale.getCountry();
            }
        }

        return country;
    }

    /**
     * Requires ACCESS_FINE_LOCATION to be already granted and never asks for it. Only cached
     * last-known fixes are used and no new fix is requested. Any failure, including a Geocoder
     * error, yields null.
     */
    private String getLocationCountry() {
        String country = null;

        // check the permission to access fine location first (do not ask the permission in this function, this should be done upper-level)
        if ( (checkLocationPermission() == PackageManager.PERMISSION_GRANTED) ) {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                try {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setSpeedRequired(false);
                    criteria.setCostAllowed(true);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);

                    locationManager.getProviders(false);
                    // enabledOnly is false, so the chosen provider may be disabled. Its missing
                    // fix falls back to the network and then the passive provider.
                    final String providerName = locationManager.getBestProvider(criteria, false);

                    if (providerName != null) {
                        Location location = locationManager.getLastKnownLocation(providerName);
                        if (location == null) {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location ==null) {
                                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            }
                        }

                        if (location != null) {
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if ((addresses != null) && !addresses.isEmpty()) {
                                Address addr = addresses.get(0);
                                country = addr.getCountryCode();
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception : " + e.getMessage());
                }

            } else {
                Log.e(TAG, "Unable to obtain LOCATION_SERVICE !");
            }
        } else {
            Log.e(TAG, "No permission granted for location access!");
        }

        return country;
    }

    /**
     * The network country is preferred over the SIM country. Only two-character values, such as
     * "fr", are accepted and are returned unchanged.
     */
    private String getTelephonyCountry() {

        String country = null;

        // network country first, then SIM country
        final TelephonyManager telephonyMgr =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            String simNwkCountry = telephonyMgr
                    .getNetworkCountryIso();
            if ((simNwkCountry != null) && (simNwkCountry.length() == 2)) {
                country = simNwkCountry;
            } else {
                simNwkCountry = telephonyMgr.getSimCountryIso();
                if ((simNwkCountry != null) && (simNwkCountry.length() == 2)) {
                    country = simNwkCountry;
                }
            }
        } else {
            Log.e(TAG, "Unable to obtain TELEPHONY_SERVICE !");
        }

        return country;
    }

    /**
     * The first call loads the global list and, as part of that, the current country's entry. A
     * country list is used only when the upper-case code is a key of the file. Otherwise the
     * global list is used, and the result is null when neither was loaded.
     */
    private List<String> getDomainList() {
        String countryCode = getCountryCode();
        if (countryCode != null) {
            // the file's keys and the stored entry carry upper-case ISO codes
            countryCode = countryCode.toUpperCase(Locale.ROOT);
        }
        if (!initialized) {
            // global domain list, also preserves the list of known country code
            loadDomains(countryCode, true);
            initialized = true;
        }

        List<String> domainsList = null;
        if ((countryCode != null) && (knownCountries != null) && knownCountries.contains(countryCode)) {
            // update domain lists if required
            if (!((countryEntry != null) && countryEntry.country.equals(countryCode))) {
                loadDomains(countryCode, false);
            }
            // replace current domain list, we use it
            if ((countryEntry != null) && countryEntry.country.equals(countryCode) &&
                    (countryEntry.domains != null)) {
                domainsList = countryEntry.domains;
            } else if (globalEntry != null) {
                domainsList = globalEntry.domains;
            }
        } else if (globalEntry != null) {
            domainsList = globalEntry.domains;
        }

        return domainsList;
    }

    /**
     * Lines are joined with "\n" and decoded with the default charset. Any read error yields
     * whatever was read so far, possibly "".
     */
    private String readAuditFile() {
        StringBuilder builder = new StringBuilder();
        File file = new File(filePath);

        try{
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while((line = bufferedReader.readLine()) != null){
                builder.append(line).append("\n");
            }

            bufferedReader.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Returns true only when the file parsed. On failure every field keeps its previous value. On
     * success countryEntry is always replaced, by null if no code was given, while the global list
     * and known countries change only when loadGlobal is set. A key whose value is not an array
     * raises JSONException and so aborts the whole load.
     */
    private boolean loadDomains(String countryCode, boolean loadGlobal) {
        // Without a global load and without a country there is nothing to fetch.
        if (loadGlobal || ((countryCode != null) && !countryCode.isEmpty())) {
            //load domains from file in JSON format
            String json = readAuditFile();
            if(!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObj = new JSONObject(json);

                    HashSet<String> newCountries = new HashSet<>();
                    //get list of known country code
                    Iterator<String> keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        newCountries.add(key);
                    }

                    CountryDomains newCountryEntry = null;
                    CountryDomains newGlobalEntry = null; //update global only during startup

                    //get the domain list for existing country
                    if ((countryCode != null) && !countryCode.isEmpty()) {
                        // Lets "fr" match the key "FR", and the stored entry carries the
                        // upper-case code.
                        countryCode = countryCode.toUpperCase(Locale.ROOT);   // force ISO code to be searchable
                        if (newCountries.contains(countryCode)) {
                            JSONArray domainArr = jsonObj.getJSONArray(countryCode);
                            List<String> domains = new ArrayList<>();
                            for (int index = 0; index < domainArr.length(); index++) {
                                domains.add(domainArr.getString(index));
                            }
                            newCountryEntry = new CountryDomains(countryCode, domains);
                        } else {
                            // A null list records the country as absent, so callers fall back to
                            // the global list.
                            newCountryEntry = new CountryDomains(countryCode, null);
                        }

                    }

                    //get the default domain list
                    if (loadGlobal && newCountries.contains(GLOBAL_KEY)) {
                        JSONArray defDomainArr = jsonObj.getJSONArray(GLOBAL_KEY);
                        List<String> defDomains = new ArrayList<>();
                        for (int index = 0; index < defDomainArr.length(); index++) {
                            defDomains.add(defDomainArr.getString(index));
                        }

                        newGlobalEntry = new CountryDomains(countryCode, defDomains);
                    }

                    // all is fine, we replace within the instance
                    countryEntry = newCountryEntry;

                    if (loadGlobal) {
                        knownCountries = newCountries;
                        globalEntry = newGlobalEntry;
                    }

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else{
                Log.e(TAG, "Unable to read audit domains from file!");
            }
        }
        return false;
    }
    /**
     * The result always contains the five default domains, has no duplicates and comes in no fixed
     * order. A list of 10 gives at most 15 entries. A list of 100 gets 24 draws with repeats, so
     * at most 29 entries.
     */
    ArrayList<String> getAuditDomains() {
        List<String> domainList = getDomainList();

        // in the event of an error, use a list containing default domains
        if (domainList == null) {
            return new ArrayList(Arrays.asList(DEFAULT_DOMAINS));
        }

        // we use a Set as the internal collection to thus avoid duplicates, then convert it to a list later
        Set<String> outList = new HashSet<>(Arrays.asList(DEFAULT_DOMAINS));

        // A list of exactly 24 is taken whole.
        if (domainList.size() <= MAX_RANDOM_DOMAINS) {
            outList.addAll(domainList);
        } else {
            // draw random domains, the same one may be drawn more than once
            int total = domainList.size();

            // A fresh Random on each call, so the selection changes from call to call.
            Random rand = new Random();

            for (int index = 0; index < MAX_RANDOM_DOMAINS; index++) {
                int draw = rand.nextInt(total);
                String domain = domainList.get(draw);
                outList.add(domain);
            }
        }

        return new ArrayList<>(outList);
    }


    /**
     * The next lookup rereads the file for the global list and known countries. The country code
     * stays cached.
     */
    void resetInitialized() {
        this.initialized = false;
    }

    /**
     * Bypasses detection, and null re-enables it. A code different from the cached entry's causes
     * a reload on the next lookup.
     */
    void setCountryCode(String countryCode) {
        this.countryOverride = countryCode;
    }

    void setFilePath(String path){
        this.filePath = path;
    }

    /**
     * domains is null when the file has no list for the country.
     */
    private static class CountryDomains {
        final String country;

        final List<String> domains;

        CountryDomains(String country, List<String> domains) {
            this.country = country;
            this.domains = domains;
        }
    }
}
