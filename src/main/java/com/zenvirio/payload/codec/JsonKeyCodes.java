/*
 * Translates JSON field names to short numeric string codes and back, using one static table
 * filled once when the class loads and only read afterwards. encodeKeys swaps each top-level name
 * for its code, and decodeKeys swaps codes back to names. For a value whose text is an array of
 * objects, both also translate the keys inside each element and write the array back as a string.
 * decodeFlatKeys translates only the top level. Reverse lookups scan the whole table, because the
 * map is keyed by name.
 */
package com.zenvirio.payload.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and share the one table, so callers use the class directly and all calls
 * see the same codes.
 */
public class JsonKeyCodes {
	// JSON field names mapped to the short numeric codes used in compact payloads
	private static HashMap<String, String> keyCodes = new HashMap<String, String>();

	static {
		// Each pair fixes the code that encodeKeys writes and that the decoders read back, so
		// changing a code makes payloads encoded with the old code decode to the wrong name.
		// Giving a second name an existing code would make nameForCode's answer depend on the
		// map's iteration order.
		keyCodes.put("accessoriesName", "1");
		keyCodes.put("activeStatus", "2");
		keyCodes.put("activeFlag", "3");
		keyCodes.put("accessoriesList", "4");
		keyCodes.put("appVersion", "5");
		keyCodes.put("amount", "6");
		keyCodes.put("altitude", "7");
		keyCodes.put("accumEngineMiles", "8");
		keyCodes.put("bill", "9");
		keyCodes.put("currentDate", "10");
		keyCodes.put("countryId", "11");
		keyCodes.put("companyId", "12");
		keyCodes.put("companyName", "13");
		keyCodes.put("createdAt", "14");
		keyCodes.put("createdBy", "15");
		keyCodes.put("consignmentIdSeq", "16");
		keyCodes.put("companyFleetList", "17");
		keyCodes.put("code", "18");
		keyCodes.put("courseDegree", "19");
		keyCodes.put("consigmentBl", "20");
		keyCodes.put("comments", "21");
		keyCodes.put("currentTime", "22");
		keyCodes.put("countStat", "23");
		keyCodes.put("choosenDate", "24");
		keyCodes.put("checkSumValue", "25");
		keyCodes.put("certificationDate", "26");
		keyCodes.put("changeDosComments", "27");
		keyCodes.put("driverId", "28");
		keyCodes.put("driverFirstName", "29");
		keyCodes.put("driverLastName", "30");
		keyCodes.put("dayMinBreakHours", "31");
		keyCodes.put("dayMaxDrivingHours", "32");
		keyCodes.put("dayMaxDutyHours", "33");
		keyCodes.put("dayContinuosDutyHours", "34");
		keyCodes.put("dayResetHours", "35");
		keyCodes.put("defectStatus", "36");
		keyCodes.put("dvirDate", "37");
		keyCodes.put("destinationCity", "38");
		keyCodes.put("dateTime", "39");
		keyCodes.put("debugText", "40");
		keyCodes.put("dvirId", "41");
		keyCodes.put("dop", "42");
		keyCodes.put("destination", "43");
		keyCodes.put("driversUserIdList", "44");
		keyCodes.put("dotNoExist", "45");
		keyCodes.put("ddeIndicator", "46");
		keyCodes.put("dos", "47");
		keyCodes.put("exemptStatus", "48");
		keyCodes.put("endDate", "49");
		keyCodes.put("errMsg", "50");
		keyCodes.put("eventDateTime", "51");
		keyCodes.put("eventType", "52");
		keyCodes.put("eventCode", "53");
		keyCodes.put("eventTime", "54");
		keyCodes.put("eventListAvailable", "55");
		keyCodes.put("eventSeqId", "56");
		keyCodes.put("eventComments", "57");
		keyCodes.put("eventDateTimeString", "58");
		keyCodes.put("eventResequenceId", "59");
		keyCodes.put("engineTime", "60");
		keyCodes.put("eventSeqTempId", "61");
		keyCodes.put("engineMiles", "62");
		keyCodes.put("engineSpeed", "63");
		keyCodes.put("engineHours", "64");
		keyCodes.put("eventId", "65");
		keyCodes.put("fleetId", "66");
		keyCodes.put("fleetListAvailable", "67");
		keyCodes.put("firmwareVersion", "68");
		// Lookups are case-sensitive, so "FuelTypeList" matches only with that capital F;
		// "fuelTypeList" is not in the table.
		keyCodes.put("FuelTypeList", "69");
		keyCodes.put("fuelType", "70");
		keyCodes.put("fileSizes", "71");
		keyCodes.put("fromDate", "72");
		keyCodes.put("gallonsLitres", "73");
		keyCodes.put("gps_track_id", "74");
		keyCodes.put("gps_user_id", "75");
		keyCodes.put("gps_longitude", "76");
		keyCodes.put("gps_latitude", "77");
		keyCodes.put("gps_vin", "78");
		keyCodes.put("gps_vehicleRPM", "79");
		keyCodes.put("gps_vehicleSpeed", "80");
		keyCodes.put("gps_vehicleMiles", "81");
		keyCodes.put("gps_vehicleHours", "82");
		keyCodes.put("gpsSpeed", "83");
		keyCodes.put("geoLocation", "84");
		keyCodes.put("homeTerminalTimeZoneId", "85");
		keyCodes.put("hosNotificationEmailMandatory", "86");
		keyCodes.put("hosNotificationEmail", "87");
		keyCodes.put("homeTerminalDate", "88");
		keyCodes.put("homeTerminalTime", "89");
		keyCodes.put("historyDates", "90");
		keyCodes.put("homeTerminalString", "91");
		keyCodes.put("id", "92");
		keyCodes.put("ivmrId", "93");
		keyCodes.put("lastPasswordChanged", "94");
		keyCodes.put("loginId", "95");
		keyCodes.put("listAvailable", "96");
		keyCodes.put("latitude", "97");
		keyCodes.put("longitude", "98");
		keyCodes.put("loadNumber", "99");
		keyCodes.put("loadSeqId", "100");
		keyCodes.put("loadDate", "101");
		keyCodes.put("loadId", "102");
		keyCodes.put("loadOdometerReading", "103");
		keyCodes.put("locDesc", "104");
		keyCodes.put("loadType", "105");
		keyCodes.put("logEditType", "106");
		keyCodes.put("locationDescription", "107");
		keyCodes.put("logDate", "108");
		keyCodes.put("loadSheet", "109");
		keyCodes.put("mobileMake", "110");
		keyCodes.put("modifiedAt", "111");
		keyCodes.put("modifiedBy", "112");
		keyCodes.put("mobileModel", "113");
		keyCodes.put("malFuncIndicator", "114");
		keyCodes.put("malFunctionDiagnoseStat", "115");
		keyCodes.put("modelnmake", "116");
		keyCodes.put("malFuncDesc", "117");
		keyCodes.put("numStat", "118");
		keyCodes.put("odometerReading", "119");
		keyCodes.put("originCity", "120");
		keyCodes.put("osversion", "121");
		keyCodes.put("password", "122");
		keyCodes.put("plateNo", "123");
		keyCodes.put("pendingDates", "124");
		keyCodes.put("quantity", "125");
		keyCodes.put("ruleDesc", "126");
		keyCodes.put("ruleId", "127");
		keyCodes.put("remarks", "128");
		keyCodes.put("recordOriginStatus", "129");
		keyCodes.put("recordStatus", "130");
		keyCodes.put("recordOrigin", "131");
		keyCodes.put("specialCategories", "132");
		keyCodes.put("stateListAvailable", "133");
		keyCodes.put("stateList", "134");
		keyCodes.put("stateName", "135");
		keyCodes.put("stateCode", "136");
		keyCodes.put("source", "137");
		keyCodes.put("startDate", "138");
		keyCodes.put("status", "139");
		keyCodes.put("ssid", "140");
		keyCodes.put("shippingNumber", "141");
		keyCodes.put("syncStatus", "142");
		keyCodes.put("saveStatus", "143");
		keyCodes.put("timeZone", "144");
		keyCodes.put("timeZoneName", "145");
		keyCodes.put("truckNo", "146");
		keyCodes.put("trailerNo", "147");
		keyCodes.put("trailerNumber", "148");
		keyCodes.put("tripStartDate", "149");
		keyCodes.put("tripEndDate", "150");
		keyCodes.put("trailerType", "151");
		keyCodes.put("tripNo", "152");
		keyCodes.put("trackTime", "153");
		keyCodes.put("timeZoneId", "154");
		keyCodes.put("tripDistance", "155");
		keyCodes.put("tripHours", "156");
		keyCodes.put("toDate", "157");
		keyCodes.put("tabStatus", "158");
		keyCodes.put("travelTime", "159");
		keyCodes.put("type", "160");
		keyCodes.put("userName", "161");
		keyCodes.put("userLocation", "162");
		keyCodes.put("userIp", "163");
		keyCodes.put("userId", "164");
		keyCodes.put("unitOfMeasurement", "165");
		keyCodes.put("usageType", "166");
		keyCodes.put("utcDate", "167");
		keyCodes.put("utcTime", "168");
		keyCodes.put("userEventInfoList", "169");
		keyCodes.put("distanceCordinates", "170");
		keyCodes.put("user", "171");
		keyCodes.put("vehicleTrackingDuration", "172");
		keyCodes.put("vehicleType", "173");
		keyCodes.put("vin", "174");
		keyCodes.put("voltage", "175");
		keyCodes.put("vehicleMiles", "176");
		keyCodes.put("vehicleHours", "177");
		keyCodes.put("weekDays", "178");
		keyCodes.put("weekResetHours", "179");
		keyCodes.put("weekMaxDutyHours", "180");
		keyCodes.put("weight", "181");
		keyCodes.put("error", "182");
		keyCodes.put("OAuthtoken", "183");
		keyCodes.put("update", "184");
		keyCodes.put("fileNames", "185");
		keyCodes.put("currentVersion", "186");
		keyCodes.put("preTripPostTripMandatory", "187");
		keyCodes.put("companyAddress", "188");
		keyCodes.put("eventLog", "189");
		keyCodes.put("dutyHours", "190");
		keyCodes.put("onDutyTotalMin", "191");
		keyCodes.put("offDutyTotalMin", "192");
		keyCodes.put("onDutyNotDrivingTotalMin", "193");
		keyCodes.put("sleeperBirthTotalMin", "194");
		keyCodes.put("eventAvailable", "195");
		keyCodes.put("currentDay", "196");
		keyCodes.put("dvirLog", "197");
		keyCodes.put("driverSignature", "198");
		keyCodes.put("tripType", "199");
		keyCodes.put("driverListAvailable", "200");
		keyCodes.put("driverList", "201");
		keyCodes.put("seqNo", "202");
		keyCodes.put("acessoriesSize", "203");
		keyCodes.put("dvirSavedId", "204");
		keyCodes.put("debugId", "205");
		// "company_id" and "companyId" are separate names with separate codes, so a payload keeps
		// whichever spelling it was encoded with.
		keyCodes.put("company_id", "206");
		keyCodes.put("accumEngineHours", "207");
		keyCodes.put("eventDate", "208");
		keyCodes.put("onDutyNotDrivingTotal", "209");
		keyCodes.put("totalHours", "210");
		keyCodes.put("sleeperBirthTotal", "211");
		keyCodes.put("offDutyTotal", "212");
		keyCodes.put("onDutyTotal", "213");
		keyCodes.put("versionNumber", "214");
		keyCodes.put("licenseNumber", "215");
		keyCodes.put("expiredDate", "216");
		keyCodes.put("confirmPassword", "217");
		keyCodes.put("passwordStatus", "218");
		keyCodes.put("driverStatus", "219");
		keyCodes.put("submissionType", "220");
		keyCodes.put("logoutStatus", "221");
		keyCodes.put("exceptContinuousHours", "222");
		// This differs from "osversion" only in case, and it has its own code.
		keyCodes.put("isAgricultural", "223");
		keyCodes.put("baseLat", "224");
		keyCodes.put("baseLong", "225");
		keyCodes.put("odndHours", "226");
		keyCodes.put("adverseDrivingHours", "227");
		keyCodes.put("drivingRadius", "228");
		keyCodes.put("sameDayReturn", "229");
		keyCodes.put("expDrivingAllowedDays", "230");
		keyCodes.put("expDrivingHours", "231");
		keyCodes.put("weekMidContinuousHours", "232");
		keyCodes.put("ruleMaxDutyTimeFromDayStart", "234");
		keyCodes.put("ruleTwoDaysMaxDutyHours", "235");
		keyCodes.put("ruleTwoDaysMinOffDutyHours", "236");
		keyCodes.put("weekMinBreakHoursForContinuousHours", "237");
		keyCodes.put("continuousDutyDays", "238");
		keyCodes.put("continuousDutyDaysBreak", "239");
		keyCodes.put("oSVersion", "240");
		keyCodes.put("ruleListAvailable", "241");
		keyCodes.put("ruleDetails", "242");
		keyCodes.put("excemptDistance", "243");
		keyCodes.put("licenseState", "244");
		keyCodes.put("dotNumber", "245");
	}

	/**
	 * Finds the name for a code by checking every entry, keeping the last match instead of
	 * stopping at the first. It returns null when no entry has that code, and a null code throws
	 * NullPointerException at code.equals. Example: "28" gives "driverId", and "999" gives null.
	 */
	public static String nameForCode(final String code) {
		String key = null;
		for (Map.Entry<String, String> entry : keyCodes.entrySet()) {
			if (code.equals(entry.getValue())) {
				key = String.valueOf(entry.getKey());
			}
		}
		return key;
	}

	/**
	 * Lets the decoders keep keys they cannot translate. For example, "28" becomes "driverId",
	 * while "foo" matches no code and comes back as "foo".
	 */
	private static String nameOrCode(final String code) {
		String name = nameForCode(code);
		return name != null ? name : code;
	}

	/**
	 * Parses the text only to test whether it is a valid array and discards the result, so
	 * decodeKeys parses valid text a second time.
	 */
	private static boolean parsesAsArray(String text) {
		try {
			new JSONArray(text);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * Builds a new object and only reads inputData. Each top-level name is looked up with
	 * keyCodes.get, which gives null for a name not in the table; unlike the decoders, there is no
	 * fallback to the original name.
	 */
	public static JSONObject encodeKeys(JSONObject inputData){
		JSONObject result = new JSONObject();
		Iterator<String> iter = inputData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
				// A value whose text starts as an array of objects ("[{") takes the array path;
				// other values, including free text with a bracket in it, are copied unchanged.
				if (inputData.get(key).toString().trim().startsWith("[{")) {
					// Rebuilds the array from the value's string form, then re-parses each element
					// from its own text. An element that is not an object throws JSONException,
					// and the whole key is dropped.
					JSONArray jArr = new JSONArray(inputData.getString(key));
					ArrayList<String> list = new ArrayList<String>();
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject json = new JSONObject(jArr.get(i).toString());
						Iterator<String> iterator = json.keys();
						JSONObject jobj  = new JSONObject();
						while (iterator.hasNext()) {
							String key1 = iterator.next();
							// Inner names are coded the same way as top-level ones, with no
							// fallback, and only one level deep; objects nested inside an element
							// keep their names.
							jobj.put(keyCodes.get(key1), json.get(key1));

						}
						// Elements are collected as JSON text, not objects, so the list's toString
						// joins them as "[{...}, {...}]", text the decoders recognise by its "[{"
						// prefix. Example: eventLog with "[{\"eventType\":1}]" is stored under
						// "189" as "[{\"52\":1}]".
						list.add(jobj.toString());
					}

					// The array is stored as a string, not a JSONArray, so callers reading the
					// encoded object see text where the input had an array.
					result.put(keyCodes.get(key), list.toString());

				}else{
					// Plain values and nested objects are copied as they are, so keys inside a
					// nested JSONObject that is not an array stay as names.
					result.put(keyCodes.get(key), inputData.get(key));
				}
			} catch (JSONException e) {
				// A JSONException skips only the current key. It is printed and the loop
				// continues, so the returned object can silently lack that key.
				e.printStackTrace();
			}
        }
        return result;
	}

	/**
	 * This is the inverse of encodeKeys and follows the same array rule. A code that is not in the
	 * table is kept as its own key.
	 */
	public static JSONObject decodeKeys(JSONObject inputData){
		JSONObject result = new JSONObject();
        Iterator<String> iter = inputData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
				// The parsesAsArray check means text that merely starts with "[{" but is not a
				// valid array is copied as a plain value, instead of throwing and being dropped as
				// it would be in encodeKeys.
				if (inputData.get(key).toString().trim().startsWith("[{") && parsesAsArray(inputData.getString(key))) {
					JSONArray jArr = new JSONArray(inputData.getString(key));

					ArrayList<String> list = new ArrayList<String>();
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject json = new JSONObject(jArr.get(i).toString());
						Iterator<String> iterator = json.keys();
						JSONObject jobj  = new JSONObject();
						while (iterator.hasNext()) {
							String key1 = iterator.next();
							// Inner codes fall back to themselves, so an element key that is not a
							// known code keeps its original text.
							jobj.put(nameOrCode(key1), json.get(key1));

						}
						list.add(jobj.toString());
					}
					// Like encodeKeys, this stores the decoded array as a string of object texts,
					// so callers must parse it again to use it as an array.
					result.put(nameOrCode(key), list.toString());

				}else{
					result.put(nameOrCode(key), inputData.get(key));
				}
			} catch (JSONException e) {
				// As in encodeKeys, a failure drops only this key, and the rest of the object is
				// still decoded.
				e.printStackTrace();
			}
        }
        return result;
	}

    /**
     * Translates only top-level codes. Array strings are copied unchanged, so the keys inside them
     * stay as codes. Example: {"28":"x","189":"[{\"52\":1}]"} gives
     * {"driverId":"x","eventLog":"[{\"52\":1}]"}.
     */
    public static JSONObject decodeFlatKeys(JSONObject inputData){
        JSONObject result = new JSONObject();
        Iterator<String> iter = inputData.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {

                // As in decodeKeys, an unknown code is kept as its own key here.
                result.put(nameOrCode(key), inputData.get(key));
            } catch (JSONException e) {
                // A failure is printed and the key is left out, matching the other two methods.
                e.printStackTrace();
            }
        }
        return result;
    }

}
