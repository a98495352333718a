/*
 * Holds the common fields of a ticket as strings, each set to an empty string by the constructor
 * rather than left null. The object can travel through Java serialization or through an Android
 * Parcel. On the Parcel path, writeToParcel and CREATOR.createFromParcel must handle the same
 * fields in the same order, because a Parcel carries values by position, not by name.
 */
package com.bravelin.pp.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BaseTicket implements Serializable, Parcelable {

	/**
	 * Fixed stream id for Java serialization; changing it makes BaseTicket data serialized earlier
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -2772093572674572302L;
	public String ticketId;
	public String shiftId;
	public String lineId;
	public String startTime;
	public String endTime;
	public String boardTime;//上车时间
	public String arrivalTime;
	public String price;
	public String priceOrg;//原价
	public String passPoint;//经停点
	public String startPoint;
	public String endPoint;
	public String lineName;
	public String startDetail;
	public String endDetail;
	public String passenger;
	public String workerPhone;
	public String busNumber;
	public String status;
	public String verify;//验票
	public String stopImageUrl;
	public String preferentialCorp;//优惠公司
	public String couponNum;
	public String ticketNum;
	public String isFrequent;
	public String erCodeImgUrl;//二维码图片url
	
	/**
	 * Every field starts as "" so callers can compare or display it without a null check;
	 * LineTicket runs this through super().
	 */
	public BaseTicket() {
		ticketId = "";
		shiftId = "";
		lineId = "";
		startTime = "";
		endTime = "";
		boardTime = "";
		arrivalTime = "";
		price = "";
		priceOrg = "";
		passPoint = "";
		startPoint = "";
		endPoint = "";
		lineName = "";
		startDetail = "";
		endDetail = "";
		passenger = "";
		workerPhone = "";
		busNumber = "";
		status = "";
		verify = "";
		stopImageUrl = "";
		preferentialCorp = "";
		couponNum = "";
		ticketNum = "";
		isFrequent = "";
		erCodeImgUrl = "";
	}


	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the 26 string fields in declaration order and ignores flags. A new field reaches the
	 * Parcel only if it is written here and read back at the same position in createFromParcel.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ticketId);
		dest.writeString(shiftId);
		dest.writeString(lineId);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(boardTime);
		dest.writeString(arrivalTime);
		dest.writeString(price);
		dest.writeString(priceOrg);
		dest.writeString(passPoint);
		dest.writeString(startPoint);
		dest.writeString(endPoint);
		dest.writeString(lineName);
		dest.writeString(startDetail);
		dest.writeString(endDetail);
		dest.writeString(passenger);
		dest.writeString(workerPhone);
		dest.writeString(busNumber);
		dest.writeString(status);
		dest.writeString(verify);
		dest.writeString(stopImageUrl);
		dest.writeString(preferentialCorp);
		dest.writeString(couponNum);
		dest.writeString(ticketNum);
		dest.writeString(isFrequent);
		dest.writeString(erCodeImgUrl);
	}
	
	/**
	 * Rebuilds a BaseTicket by reading the strings back in exactly the order writeToParcel wrote
	 * them; skipping one read would shift every later value into the wrong field.
	 */
	public static final Parcelable.Creator<BaseTicket> CREATOR = new Creator<BaseTicket>() {

		public BaseTicket createFromParcel(Parcel source) {
			BaseTicket tic = new BaseTicket();
			tic.ticketId = source.readString();
			tic.shiftId = source.readString();
			tic.lineId = source.readString();
			tic.startTime = source.readString();
			tic.endTime = source.readString();
			tic.boardTime = source.readString();
			tic.arrivalTime = source.readString();
			tic.price = source.readString();
			tic.priceOrg = source.readString();
			tic.passPoint = source.readString();
			tic.startPoint = source.readString();
			tic.endPoint = source.readString();
			tic.lineName = source.readString();
			tic.startDetail = source.readString();
			tic.endDetail = source.readString();
			tic.passenger = source.readString();
			tic.workerPhone = source.readString();
			tic.busNumber = source.readString();
			tic.status = source.readString();
			tic.verify = source.readString();
			tic.stopImageUrl = source.readString();
			tic.preferentialCorp = source.readString();
			tic.couponNum = source.readString();
			tic.ticketNum = source.readString();
			tic.isFrequent = source.readString();
			tic.erCodeImgUrl = source.readString();
			return tic;
		}

		// Supplies typed arrays for Parcel code that unpacks arrays of tickets.
		public BaseTicket[] newArray(int size) {
			return new BaseTicket[size];
		}
		
	};

}
