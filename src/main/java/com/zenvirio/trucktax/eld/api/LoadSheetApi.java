/*
 * Sends the load sheet screen's network calls through Volley and routes each reply to a
 * LoadSheetActivity, to the local database helpers or to a toast. Each public method builds a GET
 * or POST to EnvironmentConfig.baseUrl plus an endpoint and attaches an anonymous success
 * listener. It then hands the request to AppController.enqueueRequest under a tag named after the
 * endpoint, so every method returns before its reply arrives. The listeners run later: they read a
 * status field, update the caller's JSON or the activity, and show a toast. Transport failures go
 * to this class's own onErrorResponse, except for the driver list request, which carries its own
 * error listener and extra headers.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.LoadSheetActivity;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.database.StateListHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error listener shared by every request this class builds except the one in
 * getDriverListByCompanyId, so one failure handler serves all the other endpoints.
 */
public class LoadSheetApi implements Response.ErrorListener {
   private final String tag = "LoadSheetApi";
   /**
    * Taken from the activity's Application in the constructor; used for the request queue, the app
    * config, the preferences and most toasts.
    */
   private AppController appController;
   /**
    * Receives parsed results through loadSheetUpdated, addShipper, stopShipperForm and its
    * shipperList field, and is the context for some toasts.
    */
   private LoadSheetActivity activity;

   public LoadSheetApi(LoadSheetActivity activity) {
      Log.i(EldHelper.logTag, "Creating new instance of LoadSheetApi");
      this.activity = activity;
      // The cast requires the activity's Application to be an AppController; any other Application
      // type fails here with a ClassCastException.
      this.appController = (AppController)activity.getApplication();
   }

   /**
    * Fetches the state list and stores it through StateListHelper; nothing is returned, and the
    * activity gets no callback on success.
    */
   public void loadStateNames() {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - getStateNameList");
      String url = EnvironmentConfig.baseUrl + "getStateNameList";
      JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
         @Override
         public void onResponse(JSONObject response) {
            Log.i(EldHelper.logTag, "Entering LoadSheetApi - onResponse");

            try {
               String stateListAvailable = response.getString("stateListAvailable");
               // The two nested tests reduce to three cases: "1" parses the list, "0" shows the
               // not-available toast, and any other value shows the unknown-error toast. For
               // example, "0" fails equals("1") and enters the outer branch, then fails the inner
               // test and reaches the else.
               if (!stateListAvailable.equals("1") || stateListAvailable.equals("0")) {
                  if (!stateListAvailable.equals("0") || stateListAvailable.equals("1")) {
                     Toast.makeText(LoadSheetApi.this.activity, "Unknown Error!!!", Toast.LENGTH_LONG).show();
                  } else {
                     Toast.makeText(LoadSheetApi.this.activity, "State List Not Available!!!", Toast.LENGTH_LONG).show();
                  }
               } else {
                  // Android's getString turns the stateList value into text, which is parsed again
                  // here, so the value may arrive either as a JSON array or as a string holding
                  // one.
                  JSONArray stateList = new JSONArray(response.getString("stateList"));
                  if (stateList.length() != 0) {
                     // Only stateName and stateCode are copied, so extra fields in each entry are
                     // dropped. A missing field throws, and then no states are stored, because
                     // replaceStates is only reached after the loop completes.
                     List<JSONObject> stateTempList = new ArrayList();

                     JSONObject tempObj;
                     for(int i = 0; i < stateList.length(); ++i) {
                        tempObj = new JSONObject();
                        JSONObject jsonObj = stateList.getJSONObject(i);
                        tempObj.put("stateName", jsonObj.getString("stateName"));
                        tempObj.put("stateCode", jsonObj.getString("stateCode"));
                        stateTempList.add(tempObj);
                     }

                     new StateListHelper(LoadSheetApi.this.activity).replaceStates(stateTempList);
                  } else {
                     // An empty array leaves the stored states untouched.
                     Toast.makeText(LoadSheetApi.this.activity, "State List Empty!!!", Toast.LENGTH_LONG).show();
                  }
               }
            } catch (JSONException e) {
               // A missing stateListAvailable key or a malformed entry lands here, and the user
               // sees no toast.
               ErrorLogger.logError(e);
            }

            Log.i(EldHelper.logTag, "Exiting LoadSheetApi - onResponse");
         }
      }, this);
      this.appController.enqueueRequest(getRequest, "getStateNameList");
      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - getStateNameList");
   }

   @Override
   public void onErrorResponse(VolleyError error) {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - onErrorResponse");
      ErrorLogger.logError(error);
      String err = null;
      if (error != null) {
         err = error.toString();
      }

      try {
         if (err != null && err.contains("java.net.ConnectException")) {
            Toast.makeText(this.activity, "NetWork Not Available", Toast.LENGTH_LONG).show();
         } else if (err != null && err.contains("UnknownHostException")) {
            Toast.makeText(this.activity, "Server not reachable. Check your internet and try again!!!", Toast.LENGTH_LONG).show();
         } else {
            Toast.makeText(this.activity, "Unknown Error From Server!!!", Toast.LENGTH_LONG).show();
         }
      } catch (Exception e) {
         ErrorLogger.logError(e);
      }

      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - onErrorResponse");
   }

   /**
    * Both arguments are trimmed, so they must be non-null; a null one throws NullPointerException
    * before any request is built.
    */
   public void saveLoadSheetDriver(final String driverUserId, final String loadId) {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - saveLoadSheetDriver");
      JSONObject jsonObjrequest = new JSONObject();
      JSONObject appConfig = this.appController.getAppConfig();

      // A missing companyId or userId in the app config is logged, and the request is still sent
      // with only the fields put before the failure.
      try {
         jsonObjrequest.put("companyId", appConfig.getString("companyId"));
         jsonObjrequest.put("driverUserId", driverUserId.trim());
         jsonObjrequest.put("userId", appConfig.getString("userId").trim());
         jsonObjrequest.put("loadId", loadId.trim());
      } catch (JSONException e) {
         ErrorLogger.logError(e);
      }

      String url = EnvironmentConfig.baseUrl + "v1/saveLoadSheetDriver";
      Log.d(EldHelper.logTag, "Request: " + jsonObjrequest.toString());
      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObjrequest, new Response.Listener<JSONObject>() {
         @Override
         public void onResponse(JSONObject response) {
            Log.i(EldHelper.logTag, "Entering LoadSheetApi - onResponse");
            Log.d(EldHelper.logTag, "Response: " + response.toString());

            try {
               String saveStatus = response.getString("saveStatus");
               // Same reduction as in loadStateNames: "success" records the co driver, "error"
               // shows the not-saved toast, and any other value shows the unknown-error toast.
               if (!saveStatus.equals("success") || saveStatus.equals("error")) {
                  if (!saveStatus.equals("error") || saveStatus.equals("success")) {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Unknown Error!!!", Toast.LENGTH_LONG).show();
                  } else {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Co Driver Not Saved!!!", Toast.LENGTH_LONG).show();
                  }
               } else {
                  // The reply is given the untrimmed arguments, not the trimmed values that were
                  // sent, before it is passed on as the coDriverAdded event.
                  response.put("driverId", driverUserId);
                  response.put("loadId", loadId);
                  LoadSheetApi.this.activity.loadSheetUpdated("coDriverAdded", response);
                  Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Co Driver Saved successfully", Toast.LENGTH_LONG).show();
               }
            } catch (JSONException e) {
               ErrorLogger.logError(e);
            }

            Log.i(EldHelper.logTag, "Exiting LoadSheetApi - onResponse");
         }
      }, this);
      this.appController.enqueueRequest(postRequest, "saveLoadSheetDriver");
      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - saveLoadSheetDriver");
   }

   /**
    * The caller's shipper object is the request body and is changed on success, so the caller sees
    * the new shipperId in it.
    */
   public void saveShipperDetails(final JSONObject shipper) {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - saveShipperDetails");
      String url = EnvironmentConfig.baseUrl + "v1/saveShipperDetails";
      Log.d(EldHelper.logTag, "Request: " + shipper.toString());
      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, shipper, new Response.Listener<JSONObject>() {
         @Override
         public void onResponse(JSONObject response) {
            Log.i(EldHelper.logTag, "Entering LoadSheetApi - saveShipperDetails - onResponse");

            try {
               String saveStatus = response.getString("saveStatus");
               // Only a saveStatus of "success" counts as saved. shipperId is read before the
               // form is stopped, so a response without shipperId leaves the form open.
               if (saveStatus.equals("success")) {
                  shipper.put("shipperId", response.get("shipperId"));
                  LoadSheetApi.this.activity.stopShipperForm();
                  LoadSheetApi.this.activity.addShipper(shipper);
                  Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Shipper details added successfully", Toast.LENGTH_LONG).show();
               } else if (saveStatus.equals("error")) {
                  Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Shipper Details Not Saved!!!", Toast.LENGTH_LONG).show();
               } else {
                  Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Unknown Error!!!", Toast.LENGTH_LONG).show();
               }
            } catch (JSONException e) {
               ErrorLogger.logError(e);
            }

            Log.i(EldHelper.logTag, "Exiting LoadSheetApi - saveShipperDetails - onResponse");
         }
      }, this);
      this.appController.enqueueRequest(postRequest, "saveShipperDetails");
      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - saveShipperDetails");
   }

   /**
    * Chooses the endpoint from tripInfo's loadId: "0" goes to v1/saveTripInfo, while any other
    * value or a missing loadId goes to v1/updateTripInfo. For example, loadId "0" posts to save,
    * and "57" posts to update.
    */
   public void saveTripInfo(final JSONObject tripInfo, final JSONObject tripActivity) {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - saveTripInfo");
      String rest;

      String url = "";
      try {
         if (tripInfo.has("loadId") && tripInfo.getString("loadId").equals("0")) {
            rest = "v1/saveTripInfo";
         } else {
            rest = "v1/updateTripInfo";
         }

         url = EnvironmentConfig.baseUrl + rest;
         // Merge the extra fields into the trip request
         if (tripActivity != null) {
            String key;
            for(Iterator<String> iterator = tripActivity.keys(); iterator.hasNext(); tripInfo.put(key, tripActivity.getString(key))) {
               key = iterator.next();
            }
         }
      } catch (JSONException e) {
         ErrorLogger.logError(e);
      }

      // Copied into a final local so the listener can later test whether the update endpoint was
      // used.
      final String requestUrl = url;
      Log.d(EldHelper.logTag, "Request: " + tripInfo.toString());
      // The merged tripInfo is the body, and the listener later writes the returned loadId back
      // into this same object before passing it to the activity.
      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, requestUrl, tripInfo, new Response.Listener<JSONObject>() {
         @Override
         public void onResponse(JSONObject response) {
            Log.i(EldHelper.logTag, "Entering LoadSheetApi - saveTripInfo - onResponse");
            Log.d(EldHelper.logTag, "Response: " + response.toString());

            try {
               String statusField = null;
               String statusValue = null;
               // updateStatus is preferred when the reply has both keys; with neither key,
               // statusValue stays null and the unknown-error toast is shown.
               if (response.has("updateStatus")) {
                  statusField = "updateStatus";
                  statusValue = response.getString(statusField);
               } else if (response.has("saveStatus")) {
                  statusField = "saveStatus";
                  statusValue = response.getString(statusField);
               }

               if (statusValue != null && statusValue.equals("success")) {
                  Log.d(EldHelper.logTag, "Load Sheet saved.");
                  // A success status without a positive loadId does nothing: no event and no
                  // toast. getLong also accepts a numeric string, so a reply loadId of "123"
                  // passes and is written back into tripInfo as "123".
                  if (response.has("loadId") && response.getLong("loadId") > 0L) {
                     tripInfo.put("loadId", response.getString("loadId"));
                     // The event depends on tripActivity and the endpoint. With tripActivity null,
                     // an update URL sends loadUpdated and any other URL sends loadSaved; with
                     // tripActivity non-null, loadConSaved is sent whichever endpoint was used.
                     if (tripActivity == null) {
                        if (requestUrl.contains("update")) {
                           LoadSheetApi.this.activity.loadSheetUpdated("loadUpdated", tripInfo);
                           Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Load Sheet updated successfully", Toast.LENGTH_LONG).show();
                        } else {
                           LoadSheetApi.this.activity.loadSheetUpdated("loadSaved", tripInfo);
                           Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Load Sheet added successfully", Toast.LENGTH_LONG).show();
                        }
                     } else {
                        LoadSheetApi.this.activity.loadSheetUpdated("loadConSaved", tripInfo);
                        Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Load Sheet added successfully", Toast.LENGTH_LONG).show();
                     }
                  }
               } else {
                  // A value that is present but is not "success", such as "error", gives the
                  // save-error toast.
                  if (statusValue != null) {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Load Sheet save error", Toast.LENGTH_LONG).show();
                  } else {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Unknown error from server", Toast.LENGTH_LONG).show();
                  }
               }
            } catch (JSONException e) {
               ErrorLogger.logError(e);
            }

            Log.i(EldHelper.logTag, "Exiting LoadSheetApi - saveTripInfo - onResponse");
         }
      }, this);
      this.appController.enqueueRequest(postRequest, "saveTripInfo");
      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - saveTripInfo");
   }

   /**
    * companyId is read before any request is queued, so a missing key throws JSONException to the
    * caller and nothing is sent.
    */
   public void getShipperListByCompanyId() throws JSONException {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - getShipperListByCompanyId");
      JSONObject appConfig = this.appController.getAppConfig();
      String url = EnvironmentConfig.baseUrl + "getShipperListByCompanyId?companyId=" + appConfig.getString("companyId");
      JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
         @Override
         public void onResponse(JSONObject response) {
            Log.i(EldHelper.logTag, "Entering LoadSheetApi - getShipperListByCompanyId - onResponse");

            try {
               String shipperListAvailable = response.getString("shipperListAvailable");
               // Same reduction: "1" rebuilds the list, "0" shows the empty-list toast, and other
               // values show the unknown-error toast.
               if (!shipperListAvailable.equals("1") || shipperListAvailable.equals("0")) {
                  if (!shipperListAvailable.equals("0") || shipperListAvailable.equals("1")) {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Unknown Error!!!", Toast.LENGTH_LONG).show();
                  } else {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Shipper List Empty !!!", Toast.LENGTH_LONG).show();
                  }
               } else {
                  JSONArray shipperList = new JSONArray(response.getString("shipperList"));
                  if (shipperList.length() != 0) {
                     // The activity's list is replaced only when the reply has entries, so an
                     // empty array keeps the previous list. A JSONException partway through leaves
                     // the new list holding only the entries copied so far.
                     LoadSheetApi.this.activity.shipperList = new ArrayList();

                     for(int i = 0; i < shipperList.length(); ++i) {
                        JSONObject tempObj = new JSONObject();
                        JSONObject jsonObj = shipperList.getJSONObject(i);
                        tempObj.put("id", jsonObj.getString("id"));
                        tempObj.put("shipperName", jsonObj.getString("shipperName"));
                        tempObj.put("shipperAddress", jsonObj.getString("shipperAddress"));
                        tempObj.put("shipperState", jsonObj.getString("shipperState"));
                        tempObj.put("shipperCity", jsonObj.getString("shipperCity"));
                        tempObj.put("shipperZipCode", jsonObj.getString("shipperZipCode"));
                        // id and shipperName are stored a second time under key and value,
                        // alongside the named fields.
                        tempObj.put("key", jsonObj.getString("id"));
                        tempObj.put("value", jsonObj.getString("shipperName"));
                        LoadSheetApi.this.activity.shipperList.add(tempObj);
                     }
                  } else {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Shipper List Not Available!!!", Toast.LENGTH_LONG).show();
                  }
               }
            } catch (JSONException e) {
               ErrorLogger.logError(e);
            }

            Log.i(EldHelper.logTag, "Exiting LoadSheetApi - getShipperListByCompanyId - onResponse");
         }
      }, this);
      this.appController.enqueueRequest(getRequest, "getShipperListByCompanyId");
      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - getShipperListByCompanyId");
   }

   /**
    * Same input rules as saveLoadSheetDriver: both arguments must be non-null because they are
    * trimmed, and a config read failure is logged while the request is still sent.
    */
   public void deleteLoadSheetDriverById(final String driverSeqId, final String loadId) {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - deleteLoadSheetDriverById");
      JSONObject jsonObjrequest = new JSONObject();

      try {
         JSONObject appConfig = this.appController.getAppConfig();
         jsonObjrequest.put("companyId", appConfig.getString("companyId"));
         jsonObjrequest.put("userId", appConfig.getString("userId").trim());
         jsonObjrequest.put("driverSeqId", driverSeqId.trim());
         jsonObjrequest.put("loadId", loadId.trim());
      } catch (JSONException e) {
         ErrorLogger.logError(e);
      }

      String url = EnvironmentConfig.baseUrl + "v1/deleteLoadSheetDriverById";
      Log.d(EldHelper.logTag, "Request: " + jsonObjrequest.toString());
      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObjrequest, new Response.Listener<JSONObject>() {
         @Override
         public void onResponse(JSONObject response) {
            Log.i(EldHelper.logTag, "Entering LoadSheetApi - onResponse");
            Log.d(EldHelper.logTag, "Response: " + response.toString());

            try {
               String deleteStatus = response.getString("deleteStatus");
               if (!deleteStatus.equals("success") || deleteStatus.equals("error")) {
                  if (!deleteStatus.equals("error") || deleteStatus.equals("success")) {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Unknown Error!!!", Toast.LENGTH_LONG).show();
                  } else {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Co Driver Not Deleted!!!", Toast.LENGTH_LONG).show();
                  }
               } else {
                  // Only loadId is added to the reply before the coDriverRemoved event;
                  // driverSeqId is not added.
                  response.put("loadId", loadId);
                  LoadSheetApi.this.activity.loadSheetUpdated("coDriverRemoved", response);
                  Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Co Driver Deleted successfully", Toast.LENGTH_LONG).show();
               }
            } catch (JSONException e) {
               ErrorLogger.logError(e);
            }

            Log.i(EldHelper.logTag, "Exiting LoadSheetApi - onResponse");
         }
      }, this);
      this.appController.enqueueRequest(postRequest, "deleteLoadSheetDriverById");
      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - deleteLoadSheetDriverById");
   }

   /**
    * As in saveShipperDetails, the caller's consignment is both the request body and the object
    * that later gains consignmentId.
    */
   public void saveNewConsignment(final JSONObject consignment) {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - saveNewConsignment");
      String url = EnvironmentConfig.baseUrl + "v1/saveNewConsignment";
      Log.d(EldHelper.logTag, "Request: " + consignment.toString());
      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, consignment, new Response.Listener<JSONObject>() {
         @Override
         public void onResponse(JSONObject response) {
            Log.i(EldHelper.logTag, "Entering LoadSheetApi - onResponse");
            Log.d(EldHelper.logTag, "Response: " + response.toString());

            try {
               String saveStatus = response.getString("saveStatus");
               // Same reduction: "success" adds the consignment, "error" shows the not-saved
               // toast, and other values show the unknown-error toast.
               if (!saveStatus.equals("success") || saveStatus.equals("error")) {
                  if (!saveStatus.equals("error") || saveStatus.equals("success")) {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Unknown Error!!!", Toast.LENGTH_LONG).show();
                  } else {
                     Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Consignment Details Not Saved!!!", Toast.LENGTH_LONG).show();
                  }
               } else {
                  // getString throws when consignmentId is absent, so neither the event nor the
                  // toast follows.
                  consignment.put("consignmentId", response.getString("consignmentId"));
                  LoadSheetApi.this.activity.loadSheetUpdated("conAdded", consignment);
                  Toast.makeText(LoadSheetApi.this.appController.getActivity(), "Consignment added successfully", Toast.LENGTH_LONG).show();
               }
            } catch (JSONException e) {
               ErrorLogger.logError(e);
            }

            Log.i(EldHelper.logTag, "Exiting LoadSheetApi - onResponse");
         }
      }, this);
      this.appController.enqueueRequest(postRequest, "saveNewConsignment");
      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - saveNewConsignment");
   }

   /**
    * companyId stays null when the config read fails. The URL is still built with it, but the
    * request is queued only for a non-null, non-empty id.
    */
   public void getDriverListByCompanyId() {
      Log.i(EldHelper.logTag, "Entering LoadSheetApi - getDriverListByCompanyId");
      String companyId = null;

      try {
         JSONObject appConfig = this.appController.getAppConfig();
         companyId = appConfig.getString("companyId");
      } catch (JSONException e) {
         ErrorLogger.logError(e);
      }

      String url = EnvironmentConfig.baseUrl + "v5/getDriverListByCompanyId?companyId=" + companyId;
      Log.d(EldHelper.logTag, "Request: " + url);
      if (companyId != null && companyId.length() != 0) {
         final String finalCompanyId = companyId;
         JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                                      new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
               Log.d(EldHelper.logTag, "v5/getDriverListByCompanyId-->Minimized Response: " + response.toString());
               // Every lookup below uses the object returned by JsonKeyCodes.decodeKeys, not the
               // raw reply.
               JSONObject driverListResponse = JsonKeyCodes.decodeKeys(response);
               Log.d(EldHelper.logTag, "v5/getDriverListByCompanyId-->Reversed Response: " + driverListResponse.toString());

               try {
                  // getInt also accepts numeric strings, so "2" counts as available. A value of 0,
                  // a negative value or a missing key shows the not-available toast instead.
                  if (driverListResponse.has("driverListAvailable") && driverListResponse.getInt("driverListAvailable") > 0) {
                     JSONArray driverList = new JSONArray(driverListResponse.getString("driverList"));
                     LoadSheetDbHelper loadSheetDbHelper = new LoadSheetDbHelper(LoadSheetApi.this.appController);
                     // When rows for this company already exist, updateActiveStatus runs first,
                     // and the list is updated only if it returned more than zero. Otherwise,
                     // saveDriverInfo stores the rows fresh.
                     if (loadSheetDbHelper.hasDriverList(finalCompanyId)) {
                        long result = loadSheetDbHelper.updateActiveStatus(finalCompanyId);
                        String sr;
                        if (result > 0L) {
                           Log.d(EldHelper.logTag, "Driver Update Active Status Successful! Result : " + result);
                           result = loadSheetDbHelper.updateDriverList(driverList, finalCompanyId);
                           sr = EldHelper.logTag;
                           String msg;
                           // Both branches build the same message text, with the result appended.
                           if (result > 0L) {
                              msg = "Driver Update Successful! Result : " + result;
                           } else {
                              msg = "Driver Update Successful! Result : " + result;
                           }

                           Log.d(sr, msg);
                        } else {
                           sr = EldHelper.logTag;
                           String msg = "Driver Update Active Status Fail! Result : " + result;
                           Log.d(sr, msg);
                        }
                     } else {
                        loadSheetDbHelper.saveDriverInfo(driverList, finalCompanyId);
                     }
                  } else {
                     Log.d(EldHelper.logTag, "Driver List Not Available");
                     Toast.makeText(LoadSheetApi.this.appController, "Driver List Not Available!", Toast.LENGTH_SHORT).show();
                  }
               } catch (JSONException e) {
                  ErrorLogger.logError(e);
               }

            }
         }, new Response.ErrorListener() {
            // This request's own error listener only logs; unlike the shared onErrorResponse, it
            // shows the user no toast.
            @Override
            public void onErrorResponse(VolleyError error) {
               ErrorLogger.logVolleyError(error);
            }
         }) {
            @Override
            public Map<String, String> getHeaders() {
               Map<String, String> headers = new HashMap();
               headers.put("User-MAC", LoadSheetApi.this.appController.getPreferences().getString("uuid", ""));
               headers.put("Auth_Token", LoadSheetApi.this.appController.getPreferences().getString("authToken", ""));
               Log.d("User-MAC->6: ", LoadSheetApi.this.appController.getPreferences().getString("uuid", "") + "; Auth_Token: ***");
               return headers;
            }
         };
         this.appController.enqueueRequest(getRequest, "getDriverListByCompanyId");
      } else {
         // Shown when companyId is null or empty, although the message text says User Id.
         Toast.makeText(this.appController, "User Id not available!", Toast.LENGTH_LONG).show();
      }

      Log.i(EldHelper.logTag, "Exiting LoadSheetApi - getDriverListByCompanyId");
   }
}
