/*
 * Contract between an order update and its host: the host supplies refresh state and last sync
 * time and stores per-order values, and it is notified of start, errors, loaded orders, status
 * changes and finish.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import android.content.ContentValues;

import lt.velsanix.android.model.EOrder;

public interface IOrderUpdateTaskClient {
    void updateOrderLocation(Double latitude, Double longitude, Integer districtId, Long maxAge);

    void onUpdateStarted();

    void onUpdateError(String error);

    boolean isRefreshing();

    void setRefreshing(boolean refreshing);

    long getLastSyncTime();

    void onUpdateFinished();

    void onOrderStatusChanged(EOrder.OrderStatus newOrderStatus, EOrder order, String orderDriverId, String orderId);

    void onOrdersLoaded(EOrder[] orders);

    void storeOrderValues(String orderId, ContentValues values);
}
