/*
 * Holds one product's id, display name and price as public fields; toString prints them in the
 * order name, id, price.
 */
package com.ralvelor.sky.skysportstv.model;

public class Subscription {
	public String productId;
	
	public String displayName;
	
	public String price;
	
	@Override
	public String toString() {
		StringBuffer sb= new StringBuffer();
		sb.append("Subscription : [");
		sb.append(displayName);
		sb.append(", ");
		sb.append(productId);
		sb.append(", ");
		sb.append(price);
		sb.append(']');
		return sb.toString();
	}
}
