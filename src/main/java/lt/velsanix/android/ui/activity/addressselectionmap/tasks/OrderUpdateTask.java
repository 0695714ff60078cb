/*
 * Refreshes one order's state from the server on a background thread, merges the reply into the
 * order held by the task and reports the outcome to a weakly held client. doInBackground picks a
 * short or full details request and treats 401 as the end of the update. It parses a 200 body into
 * EOrderInfo, then either reloads order history when the server names a recreated order, or copies
 * the fields that are present onto the order and into ContentValues for client.storeOrderValues.
 * The returned status reaches onPostExecute, which applies it and hands the order, warning and
 * notice texts to the client. Past the first check, the client is fetched again before each
 * callback, and if it is gone the task returns null.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.Utils;
import lt.velsanix.android.api.ApiResponse;
import lt.velsanix.android.api.ApiWrapper;
import lt.velsanix.android.model.EDatabase;
import lt.velsanix.android.model.EDistrict;
import lt.velsanix.android.model.EOrder;
import lt.velsanix.android.model.EOrderInfo;
import lt.velsanix.android.model.EUser;

public class OrderUpdateTask extends AsyncTask<Void, Void, EOrder.OrderStatus> {

	/**
	 * Context and client are held weakly so the running task does not keep them reachable; each
	 * use must handle a null get().
	 */
	private final WeakReference<Context> contextRef;
	private final WeakReference<IOrderUpdateTaskClient> clientRef;
	/**
	 * The instance from EOrder.copyOrder; every merge below and updateStatus in onPostExecute act
	 * on this one.
	 */
	private EOrder order;
	private EUser user;
	/**
	 * Set from the reply's message and messageId during doInBackground and read on the UI thread
	 * in onPostExecute; null when the reply has none.
	 */
	private String noticeText = null;
	private String warningText = null;

	public OrderUpdateTask(IOrderUpdateTaskClient client, Context context, EOrder order, EUser user, int districtId) {
		log("OrderUpdateTask()");
		this.clientRef = new WeakReference<>(client);
		this.contextRef = new WeakReference<>(context);
		this.order = EOrder.copyOrder(order);
		this.user = user;
		this.districtId = districtId;
	}

	/**
	 * Only used to look up the district for the start price fallback when the server sends no
	 * start price.
	 */
	private int districtId;

	private void log(String message) {
		if (BuildConfig.debug) {
		}
	}

	@Override
	protected EOrder.OrderStatus doInBackground(Void... params) {
		log("OrderUpdateTask() doInBackground()");

		// A null client here skips the server round trip and falls through to the plain status
		// lookup at the end.
		IOrderUpdateTaskClient client = clientRef.get();
		if (order == null) {
			return null;
		}
		// && binds tighter than ||, so this runs for any unfinished order, or for a Canceled order
		// that is still flagged; other finished orders go straight to the final lookup.
		if (client != null && (!order.isFinishedStatus() || order.getStatus() == EOrder.OrderStatus.Canceled && order.isFlagged())) {
			try {
				ApiResponse orderStatusResponse;
				// The short details call is used only when the client is not refreshing, the
				// status ordinal is above 3 and a company name is known; for example, ordinal 4
				// with a non-empty company takes the short call, and ordinal 2 takes the full one.
				if (!client.isRefreshing() && this.order != null && this.order.getStatus().ordinal() > 3 && this.order.getCompanyName() != null && this.order.getCompanyName().length() != 0) {
					orderStatusResponse = ApiWrapper.getOrderStatusWithShortDetails(order.getId(), user);
				} else {
					orderStatusResponse = ApiWrapper.getOrderStatusWithDetails(order.getId(), user);
				}

				// Null results make onPostExecute do nothing.
				if (orderStatusResponse == null) {
					return null;
				}

				// On 401 the client is told the update is over and no status is reported.
				if (orderStatusResponse.getStatusCode() == 401) {
					IOrderUpdateTaskClient reference = clientRef.get();
					if (reference != null) {
						reference.onUpdateFinished();
					}
					return null;
				}

				// Any code other than 200 or 401 leaves the try block and reaches the final
				// getOrderStatus call.
				if (orderStatusResponse.getStatusCode() == 200) {
					IOrderUpdateTaskClient reference = clientRef.get();
					if (reference == null) {
						return null;
					}
					reference.setRefreshing(false);
					GsonBuilder gsonb = new GsonBuilder();
					gsonb.registerTypeAdapter(EOrderInfo.class, new EOrderInfo.Deserializer(order.getId()));
					Gson gson = gsonb.create();
					EOrderInfo orderObject = gson.fromJson(orderStatusResponse.getBody(), EOrderInfo.class);
					if (orderObject != null) {
						if (orderObject.message != null && orderObject.message.length() > 0) {
							noticeText = orderObject.message;
						}
						if (orderObject.messageId != null && orderObject.messageId.length() > 0) {
							warningText = orderObject.messageId;
						}

						reference = clientRef.get();
						if (reference == null) {
							return null;
						}
						// Taken only when the reply carries recreatedOrderId and the local order
						// is flagged or lags behind the server status ordinal; the flag is cleared
						// first, so a later run with the same status no longer enters here.
						if (order != null && (order.isFlagged() || order.getStatus().ordinal() < orderObject.status.ordinal()) && orderObject.recreatedOrderId != null) {
							order.setFlagged(false);
							// History is requested only for changes since the client's last sync
							// time.
							long updatedHistoryDbSinceDateUTC = reference.getLastSyncTime();
							ApiResponse orderHistoryResponse = ApiWrapper.getOrderHistory(user, updatedHistoryDbSinceDateUTC);

							if (orderHistoryResponse.getStatusCode() == 401) {
								IOrderUpdateTaskClient t = clientRef.get();
								if (t != null) {
									t.onUpdateFinished();
								}
								return null;
							}

							// Any other failure abandons the update without reporting a status.
							if (orderHistoryResponse.getStatusCode() != 200) {
								return null;
							}

							MatrixCursor mxc = null;
							// Starts at the current UTC time in milliseconds; the loop lowers it
							// to the creation date of an order at or before Carrying whose status
							// update is older than the current value.
							long newUpdateDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();
							try {
								mxc = new MatrixCursor(new String[]{"ID", "Status", "AddressFrom", "AddressTo", "DateCreated"});

								GsonBuilder gsonBilder = new GsonBuilder();
								gsonBilder.registerTypeAdapter(EOrder.class, new EOrder.Deserializer());
								Gson gsoni = gsonBilder.create();
								// Gson creates the array with its length taken from the JSON
								// array, and the loop reads each element's from and to addresses.
								EOrder[] items = gsoni.fromJson(orderHistoryResponse.getBody(), EOrder[].class);

								for (EOrder o : items) {
									String from = o.getFrom().toString();
									String to = o.getTo().toString();

									log("Deserialized an order: " + o);
									mxc.addRow(new String[]{o.getId(), o.getStatus().toString(), from, to, String.valueOf(o.getDateCreated())});

									if (o.getStatus().ordinal() <= EOrder.OrderStatus.Carrying.ordinal()
											&& o.getDateStatusUpdated() < newUpdateDate) {
										newUpdateDate = o.getDateCreated();
									}
								}
								IOrderUpdateTaskClient viewModel = clientRef.get();
								if (viewModel != null) {
									// The parsed history goes to the client before onUpdateStarted
									// is signalled.
									viewModel.onOrdersLoaded(items);
									viewModel.onUpdateStarted();
								}
								else {
									return null;
								}
							} catch (final Exception ex) {
								if (BuildConfig.debug) {
									ex.printStackTrace();
								}
							} finally {
								if (mxc != null) {
									mxc.close();
								}
							}
							log("updateLastHistoryDbUpdateDate RefreshOrderHistory " + String.valueOf(updatedHistoryDbSinceDateUTC) + " " + String.valueOf(newUpdateDate));

							reference = clientRef.get();
							if (reference == null) {
								return null;
							}
							// The recreated order id is reported through onUpdateError, and null
							// is returned so no status change is posted for the old order.
							reference.onUpdateError(orderObject.recreatedOrderId);
							return null;
						}

						reference = clientRef.get();
						Context context = contextRef.get();
						// Fields are merged only while both client and context are alive; the
						// context is needed to resolve the car colour name.
						if (reference != null && context != null) {
							// The location is pushed only when both coordinates are present and
							// nonzero, stamped with the current time in seconds.
							if (orderObject.longitude != null && orderObject.latitude != null && orderObject.longitude != 0 && orderObject.latitude != 0) {
								reference.updateOrderLocation(orderObject.latitude, orderObject.longitude, orderObject.direction, System.currentTimeMillis() / 1000);
							}

							if (orderObject.car != null) {
								String carInfo = orderObject.car;

								// Text from the marker on is cut off when the marker is found
								// after the first character, so "AB 12 Vair. tel. X" becomes "AB
								// 12"; a marker at index 0 or none leaves the text unchanged.
								int pos = carInfo.indexOf("Vair. tel.");
								if (pos > 0) {
									carInfo = carInfo.substring(0, pos).trim();
								}
								order.setCarInfo(carInfo);
							}

							// Status is always written; each other column is written only when the
							// reply has that field (most strings must also be non-empty) and is
							// trimmed first, so missing fields keep their earlier values.
							ContentValues values = new ContentValues();

							values.put("Status", orderObject.status.toString());
							if (orderObject.companyName != null && orderObject.companyName.length() > 0) {
								order.setCompanyName(orderObject.companyName.trim());
								values.put("CompanyName", order.getCompanyName());
							}
							if (orderObject.estimatedArriveTime > 0) {
								order.setDateToArrive(orderObject.estimatedArriveTime);
								values.put("DateToArrive", order.getDateToArrive());
							}

							if (orderObject.driverName != null) {
								order.setDriverName(orderObject.driverName.trim());
								values.put("DriverName", order.getDriverName());
							}
							if (orderObject.phoneNumber != null && orderObject.phoneNumber.trim().length() > 0) {
								order.setDriverPhone(orderObject.phoneNumber.trim());
								values.put("DriverPhone", order.getDriverPhone());
							}

							if (orderObject.companyId != null && orderObject.companyId.length() > 0) {
								order.setCompanyId(orderObject.companyId.trim());
								values.put("CompanyID", order.getCompanyId());
							}
							if (orderObject.carRegId != null && orderObject.carRegId.length() > 0) {
								order.setCarRegId(orderObject.carRegId.trim());
								values.put("CarRegId", order.getCarRegId());
							}
							if (orderObject.carColor != null && orderObject.carColor.length() > 0) {
								order.setCarColor(orderObject.carColor.trim());
								values.put("CarColor", order.getCarColor());
								// A colour also sets extraInfo to its display name; without one,
								// extraInfo is cleared.
								order.setExtraInfo(Utils.getCarColorName(context, order.getCarColor()));
							} else {
								order.setExtraInfo(null);
							}
							if (orderObject.carMark != null && orderObject.carMark.length() > 0) {
								order.setCarMark(orderObject.carMark.trim());
								values.put("CarMark", order.getCarMark());
							}
							if (orderObject.carModel != null && orderObject.carModel.length() > 0) {
								order.setCarModel(orderObject.carModel.trim());
								values.put("CarModel", order.getCarModel());
							}

							if (orderObject.kmPrice != null && orderObject.kmPrice.length() > 0) {
								order.setKmPrice(orderObject.kmPrice.trim());
								values.put("KmPrice", order.getKmPrice());
							}
							if (orderObject.startPrice != null && orderObject.startPrice.length() > 0) {
								order.setStartPrice(orderObject.startPrice.trim());
								values.put("StartPrice", order.getStartPrice());
							}
							if (orderObject.tariffDescription != null && orderObject.tariffDescription.length() > 0) {
								order.setTariffDescription(orderObject.tariffDescription.trim());
								values.put("TariffDescription", order.getTariffDescription());
							}
							// If the merge left no start price but a company is known, the price
							// comes from the district's company entry with two decimals in the
							// device locale, so 1.5 becomes "1.50" or "1,50"; a missing district
							// or company is ignored.
							if (order.getStartPrice() == null && order.getCompanyId() != null) {
								try {
									EDistrict district = EDatabase.getDistrict(districtId);
									if (district != null) {
										order.setStartPrice(String.format(Locale.getDefault(), "%.02f", district.getCompany(order.getCompanyId()).getPriceStart()));
										values.put("StartPrice", order.getStartPrice());
									}
								} catch (Exception ex) {
									// District or company not found
								}
							}
							if (orderObject.price != null && orderObject.price.length() > 0) {
								order.setPrice(orderObject.price.trim());
								values.put("Price", order.getPrice());
							}
							if (orderObject.km != null && orderObject.km.length() > 0) {
								order.setRideKm(orderObject.km.trim());
								values.put("RideKm", order.getRideKm());
							}
							if (orderObject.currency != null && orderObject.currency.length() > 0) {
								order.setCurrency(orderObject.currency.trim());
								values.put("Currency", order.getCurrency());
							}
							if (orderObject.routeInCarrying != null && orderObject.routeInCarrying.length() > 0) {
								order.setRouteInCarrying(orderObject.routeInCarrying.trim());
								values.put("RouteInCarrying", order.getRouteInCarrying());
							}
							if (orderObject.duration != null && orderObject.duration.length() > 0) {
								order.setRideDuration(orderObject.duration.trim());
								values.put("RideDuration", order.getRideDuration());
							}
							if (orderObject.estimatedPrice != null && orderObject.estimatedPrice.length() > 0) {
								order.setEstimateFare(orderObject.estimatedPrice.trim());
								values.put("EstimateFare", order.getEstimateFare());
							}
							if (orderObject.minutePrice != null && orderObject.minutePrice.length() > 0) {
								order.setFarePerMinute(orderObject.minutePrice.trim());
								values.put("FarePerMinute", order.getFarePerMinute());
							}
							if (orderObject.minimumFare != null && orderObject.minimumFare.length() > 0) {
								order.setMinimumFare(orderObject.minimumFare.trim());
								values.put("MinimumFare", order.getMinimumFare());
							}
							if (orderObject.distancePrice != null && orderObject.distancePrice.length() > 0) {
								order.setDistancePrice(orderObject.distancePrice.trim());
								values.put("DistancePrice", order.getDistancePrice());
							}
							if (orderObject.durationPrice != null && orderObject.durationPrice.length() > 0) {
								order.setDurationPrice(orderObject.durationPrice.trim());
								values.put("DurationPrice", order.getDurationPrice());
							}
							if (orderObject.approvalUrl != null && orderObject.approvalUrl.length() > 0) {
								order.setApprovalUrl(orderObject.approvalUrl.trim());
								values.put("ApprovalUrl", order.getApprovalUrl());
							}
							if (orderObject.successUrl != null && orderObject.successUrl.length() > 0) {
								order.setSuccessUrl(orderObject.successUrl.trim());
								values.put("SuccessUrl", order.getSuccessUrl());
							}
							if (orderObject.cancelUrl != null && orderObject.cancelUrl.length() > 0) {
								order.setCancelUrl(orderObject.cancelUrl.trim());
								values.put("CancelUrl", order.getCancelUrl());
							}
							if (orderObject.errorUrl != null && orderObject.errorUrl.length() > 0) {
								order.setErrorUrl(orderObject.errorUrl.trim());
								values.put("ErrorUrl", order.getErrorUrl());
							}
							// These three are copied whenever non-null, even when empty.
							if (orderObject.approved != null) {
								order.setApproved(orderObject.approved);
								values.put("IsApproved", order.isApproved());
							}
							if (orderObject.driverLicenseId != null) {
								order.setLicenseId(orderObject.driverLicenseId);
								values.put("LicenseId", order.getLicenseId());
							}
							if (orderObject.tripReportUrl != null) {
								order.setTripReportUrl(orderObject.tripReportUrl);
								values.put("TripReportUrl", order.getTripReportUrl());
							}

							if (values.size() > 0) {
								reference = clientRef.get();
								if (reference == null) {
									return null;
								}
								reference.storeOrderValues(order.getId(), values);
							}

							// The parsed status is handed to onPostExecute.
							return orderObject.status;
						}
						return null;
					}
				}
			} catch (Exception ex) {
				if (BuildConfig.debug) {
					ex.printStackTrace();
				}
			}
		}
		// Fallback for skipped, failed or non-200 cases: a direct status lookup whose result goes
		// to onPostExecute.
		return ApiWrapper.getOrderStatus(order.getId(), -1, user);
	}

	// Called from UI thread. param can be null here.
	@Override
	protected void onPostExecute(EOrder.OrderStatus status) {
		log("OrderUpdateTask() onPostExecute()");

		if (!isCancelled() && status != null) {
			IOrderUpdateTaskClient client = clientRef.get();
			if (client == null) {
				return;
			}

			// The status is applied to the order before the client receives it, so the client sees
			// the order with the new status.
			order.updateStatus(status);
			client.onOrderStatusChanged(status, order, warningText, noticeText);
		}
	}

}
