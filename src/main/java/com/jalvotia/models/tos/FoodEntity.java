/*
 * Maps rows of the FOOD table, reached through the SQLighter database that Bootstrap holds, to and
 * from FoodEntity objects. Reads build a 21-column select whose column order the result-set
 * constructor depends on, and save inserts or updates using the same 21 values in that order.
 * Parameters queued with addParam on the shared database handle are bound to the next statement
 * run, so a queued parameter must be followed directly by its statement. Units and their factors
 * feed getFoodUnitsMap, convertUnit and convertHealthDollars.
 */
package com.jalvotia.models.tos;

import android.util.Log;

import com.jalvotia.common.Bootstrap;
import com.vals.a2ios.sqlighter.intf.SQLighterDb;
import com.vals.a2ios.sqlighter.intf.SQLighterRs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodEntity implements Serializable {
	private String brand = "";
	private String prefunit;
	private double prefqty;
	/**
	 * unit2 to unit4 are alternative units, each paired with the conversionfactor of the same
	 * number, which convertUnit uses to express a quantity in that unit in food_unit terms.
	 */
	private String unit2;
	private double conversionfactor2;
	private String unit3;
	private double conversionfactor3;
	private String unit4;
	private double conversionfactor4;
	/**
	 * score has no FOOD column, so it is never loaded or saved and lives only on this object.
	 */
	private double score;
	private Double healthdollars;
	private Long foodComplexity;
	private String category;
	private String articleurl;
	private Integer visibility;
	private Integer foodType;
	private String searchindex;
	private Double popularity;
	private Integer food_Id;
	private String food_name;
	/**
	 * food_qty and food_unit are the main quantity and unit; food_qty is kept as text.
	 */
	private String food_qty;
	private String food_unit;

	public FoodEntity() {
	}

	/**
	 * Reads columns by position 0 to 20, in exactly the order of the select list in
	 * findWithWhereClause; changing one requires changing the other. The "" default of brand is
	 * overwritten by column 8.
	 */
	public FoodEntity(SQLighterRs rs) {
		this.food_Id = rs.getInt(0);
		this.food_name = rs.getString(1);
		this.food_qty = rs.getString(2);
		this.food_unit = rs.getString(3);
		this.searchindex = rs.getString(4);
		this.popularity = rs.getDouble(5);
		this.foodComplexity = rs.getLong(6);
		this.healthdollars = rs.getDouble(7);
		this.brand = rs.getString(8);
		this.category = rs.getString(9);
		this.articleurl = rs.getString(10);
		this.visibility = rs.getInt(11);
		this.foodType = rs.getInt(12);
		this.prefqty = rs.getDouble(13);
		this.prefunit = rs.getString(14);
		this.unit2 = rs.getString(15);
		this.conversionfactor2 = rs.getDouble(16);
		this.unit3 = rs.getString(17);
		this.conversionfactor3 = rs.getDouble(18);
		this.unit4 = rs.getString(19);
		this.conversionfactor4 = rs.getDouble(20);

	}

	/**
	 * Parameters follow the same column order as the table; popularity and healthdollars arrive as
	 * doubles, so they are never null here.
	 */
	public FoodEntity(Integer food_Id, String food_name, String food_qty, String food_unit, String searchindex, double popularity, Long foodComplexity, double healthdollars, String brand, String category,
			String articleurl, Integer visibility, Integer foodType, double prefqty, String prefunit, String unit2, double conversionfactor2, String unit3, double conversionfactor3, String unit4,
			double conversionfactor4)

	{
		this.food_Id = food_Id;
		this.food_name = food_name;
		this.food_qty = food_qty;
		this.food_unit = food_unit;
		this.searchindex = searchindex;
		this.popularity = popularity;
		this.foodComplexity = foodComplexity;
		this.healthdollars = healthdollars;
		this.brand = brand;
		this.category = category;
		this.articleurl = articleurl;
		this.visibility = visibility;
		this.foodType = foodType;
		this.prefqty = prefqty;
		this.prefunit = prefunit;
		this.unit2 = unit2;
		this.conversionfactor2 = conversionfactor2;
		this.unit3 = unit3;
		this.conversionfactor3 = conversionfactor3;
		this.unit4 = unit4;
		this.conversionfactor4 = conversionfactor4;

	}

	public String getPrefunit() {
		return prefunit;
	}

	public void setPrefunit(String prefunit) {
		this.prefunit = prefunit;
	}

	public double getPrefqty() {
		return prefqty;
	}

	public void setPrefqty(double prefqty) {
		this.prefqty = prefqty;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public Integer getVisibility() {
		return visibility;
	}

	public void setVisibility(Integer visibility) {
		this.visibility = visibility;
	}

	/**
	 * Runs any select whose rows carry the 21 columns in constructor order; type is ignored.
	 * Returns an empty list when no row matches and null when the query throws.
	 */
	public static List<FoodEntity> findWithQuery(Class type, String builtQuery) {

		SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
		List<FoodEntity> results = new ArrayList<FoodEntity>();

		try {
			SQLighterRs rs = db.executeSelect(builtQuery);
			while (rs.hasNext()) {
				results.add(new FoodEntity(rs));
			}
			rs.close();
			return results;
		} catch (Exception e) {
			Log.e("FoodEntity", "In findWithQuery");
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * whereClause is appended verbatim after "where ", so it must be a complete SQL condition; any
	 * ? in it takes parameters queued on the database before the call.
	 */
	public static List<FoodEntity> findWithWhereClause(Class type,
			String whereClause) {
		String query = "select FOODID,FOODNAME,FOODQTY,FOODUNIT,SEARCHINDEX,POPULARITY,FOOD_COMPLEXITY,HEALTHDOLLARS,BRAND,CATEGORY,ARTICLEURL,VISIBILITY,FOOD_TYPE,PREFQTY,"
				+ "PREFUNIT,UNIT2,CONVERSIONFACTOR2,UNIT3,CONVERSIONFACTOR3,UNIT4,CONVERSIONFACTOR4 from " + "FOOD" + " where ";
		query += whereClause;
		return findWithQuery(type, query);
	}

	public static FoodEntity findById(Long id) {
		// The id is written into the SQL as text; a null id yields "FOODID = null", which matches
		// no row, so null is returned.
		List<FoodEntity> searchedFoods = findWithWhereClause(FoodEntity.class, "FOODID = " + String.valueOf(id));

		if (searchedFoods == null || searchedFoods.size() == 0) {
			return null;
		}

		// With duplicate FOODID rows, the first one returned wins.
		return searchedFoods.get(0);
	}

	/**
	 * type is ignored; every FOOD row is removed and failures are only printed.
	 */
	public static void deleteAll(Class type) {
		SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
		try {
			db.executeChange("DELETE FROM FOOD");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts keyed by FOODID: an existing row is overwritten with all 21 values, otherwise a new
	 * row is inserted. Any exception, including unboxing a null id, is printed and nothing is
	 * written.
	 */
	public void save() {
		String restFoodString = "INSERT INTO FOOD (FOODID,FOODNAME,FOODQTY,FOODUNIT,SEARCHINDEX,"
				+ "POPULARITY,FOOD_COMPLEXITY,HEALTHDOLLARS,BRAND,CATEGORY,ARTICLEURL,VISIBILITY,FOOD_TYPE,PREFQTY,PREFUNIT,"
				+ "UNIT2,CONVERSIONFACTOR2,UNIT3,CONVERSIONFACTOR3,UNIT4,CONVERSIONFACTOR4) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
		try {

			// The lookup runs before any addParam, so its select does not consume the parameters
			// queued for the insert or update.
			FoodEntity matchedFood = findById(this.food_Id.longValue());

			// popularity, foodComplexity, healthdollars, visibility and foodType must be non-null;
			// unboxing a null throws before any param is added, the catch prints it, and nothing is saved.
			double popularityValue = this.popularity.doubleValue();
			long foodComplexityValue = this.foodComplexity.longValue();
			double healthdollarsValue = this.healthdollars.doubleValue();
			int visibilityValue = this.visibility.intValue();
			int foodTypeValue = this.foodType.intValue();

			// These 21 parameters fill the ? marks of either statement in column order, so the
			// column lists of the insert and update must stay in this order.
			db.addParam(this.food_Id.intValue());
			db.addParam(this.food_name);
			db.addParam(this.food_qty);
			db.addParam(this.food_unit);
			db.addParam(this.searchindex);
			db.addParam(popularityValue);
			db.addParam(foodComplexityValue);
			db.addParam(healthdollarsValue);
			db.addParam(this.brand);
			db.addParam(this.category);
			db.addParam(this.articleurl);
			db.addParam(visibilityValue);
			db.addParam(foodTypeValue);
			db.addParam(this.prefqty);
			db.addParam(this.prefunit);
			db.addParam(this.unit2);
			db.addParam(this.conversionfactor2);
			db.addParam(this.unit3);
			db.addParam(this.conversionfactor3);
			db.addParam(this.unit4);
			db.addParam(this.conversionfactor4);

			if (matchedFood != null) {
				Log.e("FoodEntity", "updating food " + this.food_Id + "-"
						+ this.food_name);
				// Because one parameter list serves both statements, the update also sets FOODID
				// to its current value; the row is chosen by the literal id in the where clause.
				String restFoodStringUpdate = "UPDATE FOOD SET FOODID = ?, FOODNAME = ?, FOODQTY = ?, FOODUNIT = ?, SEARCHINDEX = ?, "
						+ "POPULARITY = ?, FOOD_COMPLEXITY = ?, HEALTHDOLLARS = ?, BRAND = ?, CATEGORY = ?, ARTICLEURL = ?, VISIBILITY = ?,"
						+ " FOOD_TYPE = ?, PREFQTY = ?,PREFUNIT = ?, UNIT2 = ?, CONVERSIONFACTOR2 = ?, UNIT3 = ?, CONVERSIONFACTOR3 = ?,"
						+ " UNIT4 = ?, CONVERSIONFACTOR4 = ?" + " where FOODID = " + this.food_Id.toString();

				db.executeChange(restFoodStringUpdate);
			} else {
				Log.e("FoodEntity", "inserting food " + this.food_Id + "-"
						+ this.food_name);
				db.executeChange(restFoodString);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getUnit2() {
		return unit2;
	}

	public void setUnit2(String unit2) {
		this.unit2 = unit2;
	}

	private double getConversionFactor2() {
		return conversionfactor2;
	}

	public void setConversionFactor2(double conversionfactor2) {
		this.conversionfactor2 = conversionfactor2;
	}

	private String getUnit3() {
		return unit3;
	}

	public void setUnit3(String unit3) {
		this.unit3 = unit3;
	}

	private double getConversionFactor3() {
		return conversionfactor3;
	}

	public void setConversionFactor3(double conversionfactor3) {
		this.conversionfactor3 = conversionfactor3;
	}

	private String getUnit4() {
		return unit4;
	}

	public void setUnit4(String unit4) {
		this.unit4 = unit4;
	}

	private double getConversionFactor4() {
		return conversionfactor4;
	}

	public void setConversionFactor4(double conversionfactor4) {
		this.conversionfactor4 = conversionfactor4;
	}

	/**
	 * Returns "" instead of null, so callers can run string operations without a null check.
	 */
	public String getSearchindex() {
		if (searchindex == null) {
			return "";
		}
		return searchindex;
	}

	public Integer getFood_Id() {
		return food_Id;
	}

	public String getFood_name() {
		return food_name;
	}

	public String getBrand() {
		return brand;
	}

	public String getDiet_qty() {
		return food_qty;
	}

	public String getDiet_unit() {
		return food_unit;
	}

	public Double getPopularity() {
		return popularity;
	}

	public String getArticleUrl() {
		return articleurl;
	}

	public void setArticleUrl(String articleurl) {
		this.articleurl = articleurl;
	}

	public void setFood_Id(Integer food_Id) {
		this.food_Id = food_Id;
	}

	public void setFood_name(String food_name) {
		this.food_name = food_name;
	}

	public void setFood_qty(String food_qty) {
		this.food_qty = food_qty;
	}

	public void setFood_unit(String food_unit) {
		this.food_unit = food_unit;
	}

	public void setSearchindex(String searchindex) {
		this.searchindex = searchindex;
	}

	public void setPopularity(Double popularity) {
		this.popularity = popularity;
	}

	public String getFood_qty() {
		return food_qty;
	}

	public String getFood_unit() {
		return food_unit;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public Double getHealthdollars() {
		return healthdollars;
	}

	public String getCategory() {
		return category;
	}

	public String getArticleurl() {
		return articleurl;
	}

	public void setFoodComplexity(Long foodComplexity) {
		this.foodComplexity = foodComplexity;
	}

	public void setHealthdollars(Double healthdollars) {
		this.healthdollars = healthdollars;
	}

	public void setCategory(String category) {

		this.category = category;
	}

	public void setArticleurl(String articleurl) {

		this.articleurl = articleurl;
	}

	public Long getFoodComplexity() {
		return foodComplexity;
	}

	@Override
	public String toString() {

		return this.food_name + "  " + this.food_qty + " " + this.food_Id + " " + this.food_unit + " " + this.searchindex + " " + this.brand + " " + this.popularity;
	}

	public Integer getFoodType() {
		return foodType;
	}

	public void setFoodType(Integer foodType) {
		this.foodType = foodType;

	}

	/**
	 * Builds a unit lookup for one food: "MainUnit" maps to the main unit name, the main unit maps
	 * to food_qty, and each usable alternative unit maps to its factor as text. For example,
	 * food_unit "cup", food_qty "1", unit2 "gram" with factor 0.5 gives {MainUnit=cup, cup=1,
	 * gram=0.5}. Returns null when no row matches.
	 */
	public static Map<String, String> getFoodUnitsMap(String foodUuid) {
		SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
		// The parameter is queued first so that the ? in the where clause binds to foodUuid.
		db.addParam(foodUuid);
		List<FoodEntity> matchedFoods = FoodEntity.findWithWhereClause(FoodEntity.class, "FOODID = ?");
		if (matchedFoods == null || matchedFoods.size() <= 0) {
			return null;
		}

		Map<String, String> map = new HashMap<String, String>();
		FoodEntity matchedFood = matchedFoods.get(0);
		map.put("MainUnit", matchedFood.getFood_unit());
		map.put(matchedFood.getFood_unit(), matchedFood.getFood_qty() + "");
		// A unit is skipped when it is null, empty, or the literal text "null"; a unit sharing a
		// name with an earlier key overwrites that entry.
		if (!(matchedFood.getUnit2() == null || matchedFood.getUnit2().equals("null") || matchedFood.getUnit2().equals(""))) {
			map.put(matchedFood.getUnit2(), matchedFood.getConversionFactor2() + "");
		}
		if (!(matchedFood.getUnit3() == null || matchedFood.getUnit3().equals("null") || matchedFood.getUnit3().equals(""))) {
			map.put(matchedFood.getUnit3(), matchedFood.getConversionFactor3() + "");
		}
		if (!(matchedFood.getUnit4() == null || matchedFood.getUnit4().equals("null") || matchedFood.getUnit4().equals(""))) {
			map.put(matchedFood.getUnit4(), matchedFood.getConversionFactor4() + "");
		}
		return (map);
	}

	/**
	 * Converts qty from fromUnit to toUnit by way of the main unit, matching unit names without
	 * regard to case; returns null when fromUnit is null or not one of the food's units.
	 */
	private Double convertUnit(Double qty, String fromUnit, String toUnit) {
		if (fromUnit == null)
			return null;
		if (fromUnit.equalsIgnoreCase(toUnit))
			return qty;

		Double conversionFactor = null;
		// The main unit is tested first, so if unit2 to unit4 repeat its name, factor 1.0 is used.
		if (food_unit != null && !food_unit.isEmpty() && fromUnit.equalsIgnoreCase(food_unit)) {
			conversionFactor = 1.0;
		} else if (unit2 != null && !unit2.isEmpty() && fromUnit.equalsIgnoreCase(unit2)) {
			conversionFactor = conversionfactor2;
		} else if (unit3 != null && !unit3.isEmpty() && fromUnit.equalsIgnoreCase(unit3)) {
			conversionFactor = conversionfactor3;
		} else if (unit4 != null && !unit4.isEmpty() && fromUnit.equalsIgnoreCase(unit4)) {
			conversionFactor = conversionfactor4;
		} else {
			return null;
		}

		// The divisor is toUnit's own factor, found by converting 1.0 of toUnit into food_unit.
		// With food_unit "cup" and unit2 "gram" at 0.01, converting 200 gram to cup gives 0.01*200
		// / 1.0 = 2.0.
		return (conversionFactor * qty) / this.convertUnit(1.0, toUnit, food_unit);
	}

	/**
	 * Scales healthdollars, read as a per-100-main-units value, by the quantity converted to the
	 * main unit, then rounds. With healthdollars 50 and 2 cup, where cup is the main unit,
	 * 50*2/100 = 1.0 gives 1. Returns null when either input is null or the unit cannot be
	 * converted.
	 */
	public Long convertHealthDollars(Double qty, String unit) {
		Double converted;
		if (getHealthdollars() != null && qty != null && getHealthdollars() != null) {
			// A zero or negative qty or healthdollars skips scaling, so qty 0 with healthdollars
			// 30 returns 30.
			if (qty > 0 && getHealthdollars() > 0) {
				Double newQty = convertUnit(qty, unit, food_unit);
				if (newQty != null) {
					converted = getHealthdollars() * convertUnit(qty, unit, food_unit) / 100;
				} else {
					converted = null;

				}
			} else {
				converted = getHealthdollars();
			}
		} else {
			converted = null;
		}
		// Math.round rounds half up, so 2.5 gives 3; anything that rounds to zero or below, such
		// as -5, is returned as 0.
		Long hd = converted != null ? Math.round(converted) : null;
		if (hd != null && hd <= 0) {
			hd = 0L;
		}
		return hd;
	}

	/**
	 * Marks category rows: with category "category" in any case, "Rice" is shown as "Rice (Any)".
	 */
	public String getFoodDisPlayName() {
		if (isACategory()) {
			return getFood_name() + " (Any)";
		} else {
			return getFood_name();
		}

	}

	public boolean isACategory() {
		return "Category".equalsIgnoreCase(getCategory());
	}

	/**
	 * Runs a caller-built count query and returns the first column of its first row. Returns 0 for
	 * a null or empty query, no rows, or an exception.
	 */
	public static int findSearchedFoodCount(String foodQuery) {
		int count = 0;
		if (foodQuery != null && !foodQuery.isEmpty()) {
			try {
				SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
				SQLighterRs rs = db.executeSelect(foodQuery);
				if (rs != null) {
					if (rs.hasNext()) {
						count = rs.getInt(0);
					}
					rs.close();
				}
			} catch (Exception e) {
				Log.e("FoodEntity", "In findWithQuery");
				e.printStackTrace();
			}
		}
		return count;
	}
}
