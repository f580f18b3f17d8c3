/*
 * Holds a mutable product record with unit price, quantity, name, description and ProductRef links
 * to its unit and category. Being Serializable lets the list screen put it in a Bundle and read it
 * back from a result Intent. The list screen matches products only by getId, so id marks the same
 * product across edits.
 */
package ir.co.meldavo.pos.view.factor.product.model;

import java.io.Serializable;

/**
 * Product model shown in the factor product list and passed to the add/edit
 * screen as the "product" extra.
 */
public class FactorProduct implements Serializable {

	// --- Nested reference models ---

	/**
	 * Reference to the product's unit of measurement, serialized as
	 * "unitOfMeasurement".
	 */
	@com.google.gson.annotations.SerializedName("unitOfMeasurement")
	private ProductRef unit;

	/**
	 * Reference to the product's category, serialized as "productCategory".
	 */
	@com.google.gson.annotations.SerializedName("productCategory")
	private ProductRef category;

	// --- Flat fields ---
	private double unitPrice;
	/**
	 * Compared with == in the list screen to decide whether a returned product replaces an
	 * existing row or is appended.
	 */
	private int id;
	/**
	 * Stored as a double like unitPrice, so fractional quantities are kept as given.
	 */
	private double quantity;
	private String description;
	private String name;

	public ProductRef getCategory() {
		return category;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public int getId() {
		return id;
	}

	public double getQuantity() {
		return quantity;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public ProductRef getUnit() {
		return unit;
	}

	public void setCategory(ProductRef category) {
		this.category = category;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUnit(ProductRef unit) {
		this.unit = unit;
	}

}
