/*
 * Parcelable snapshot of an order, so it can travel in an Android Intent or Bundle and be rebuilt
 * on the other side. It is filled from an EOrder by copying getter results through setters, and
 * that constructor's mapping defines what each field holds; for example, pickupAddress receives
 * the order's price. writeToParcel and the Parcel constructor must write and read the same fields
 * in the same order, with a presence byte before each nullable Long or Integer.
 */
package lt.velsanix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EOrderSavable implements Parcelable {

    /**
     * Android needs this public static CREATOR to rebuild instances from a Parcel.
     * createFromParcel delegates to the Parcel constructor, and newArray allocates an empty array
     * for typed array reads.
     */
    public static final Creator<EOrderSavable> CREATOR = new Creator<EOrderSavable>() {
        @Override
        public EOrderSavable createFromParcel(Parcel in) {
            return new EOrderSavable(in);
        }

        @Override
        public EOrderSavable[] newArray(int size) {
            return new EOrderSavable[size];
        }
    };

    private String orderId;
    private String pickupAddress;
    private String destinationAddress;
    private String driverId;
    private String carId;
    /**
     * Holds the order's feedback rating; boxed so that an absent value survives parceling as null.
     */
    private Integer status;
    private String summary;
    private String comment;
    private Long time;
    private String note;
    private String tripTime;
    private String distance;
    private String routeDescription;
    private String tariff;
    private String paymentType;
    private String cancelReason;
    private String rating;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on only one side shifts every later read onto the wrong value.
     */
    protected EOrderSavable(Parcel in) {
        orderId = in.readString();
        // A flag byte of 0 means time was null and no long follows; any other value means a long
        // comes next.
        if (in.readByte() == 0) {
            time = null;
        } else {
            time = in.readLong();
        }
        pickupAddress = in.readString();
        destinationAddress = in.readString();
        driverId = in.readString();
        carId = in.readString();
        if (in.readByte() == 0) {
            status = null;
        } else {
            status = in.readInt();
        }
        note = in.readString();
        summary = in.readString();
        tripTime = in.readString();
        distance = in.readString();
        routeDescription = in.readString();
        tariff = in.readString();
        comment = in.readString();
        paymentType = in.readString();
        cancelReason = in.readString();
        rating = in.readString();
    }

    /**
     * A null order yields an instance whose fields are all null. Otherwise, each line copies one
     * EOrder getter into the field named by its setter.
     */
    public EOrderSavable(EOrder order) {
        if (order != null) {
            setOrderId(order.getId());
            setTime(order.getDateCreated());
            // pickupAddress receives the price and destinationAddress the payment titles, both as
            // EOrder returns them.
            setPickupAddress(order.getPrice());
            setDestinationAddress(order.getPaymentTitles());
            // driverId and carId take the id of the order's from and to endpoints, or null when
            // that endpoint is missing.
            setDriverId(order.getFrom() != null ? order.getFrom().id : null);
            setCarId(order.getTo() != null ? order.getTo().id : null);
            setStatus(order.getFeedbackRating());
            // note is always null after this constructor, so it is written to the parcel as a null
            // string.
            setNote(null);
            setSummary(order.getFeedbackComment());
            setTime(order.getDateCreated());
            // tripTime receives the ride km and distance the ride duration.
            setTripTime(order.getRideKm());
            setDistance(order.getRideDuration());
            // The fare values go into routeDescription, tariff, comment, paymentType, cancelReason
            // and rating, in the order of the calls below.
            setRouteDescription(order.getEstimateFare());
            setTariff(order.getFarePerMinute());
            setComment(order.getMinimumFare());

            setPaymentType(order.getStartPrice());
            setCancelReason(order.getDistancePrice());
            setRating(order.getDurationPrice());
        }
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setTripTime(String tripTime) {
        this.tripTime = tripTime;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getCarId() {
        return carId;
    }

    public Long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getRating() {
        return rating;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    /**
     * The write order is the contract that the Parcel constructor reads back: orderId, time, the
     * four address and id strings, status, then the ten remaining strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        if (time == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(time);
        }
        dest.writeString(pickupAddress);
        dest.writeString(destinationAddress);
        dest.writeString(driverId);
        dest.writeString(carId);
        // status uses the same 0/1 presence byte as time, and an int follows only when status is
        // non-null.
        if (status == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(status);
        }
        dest.writeString(note);
        dest.writeString(summary);
        dest.writeString(tripTime);
        dest.writeString(distance);
        dest.writeString(routeDescription);
        dest.writeString(tariff);
        dest.writeString(comment);
        dest.writeString(paymentType);
        dest.writeString(cancelReason);
        dest.writeString(rating);
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }
}
