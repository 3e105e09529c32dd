/*
 * Backs the food search list: data keeps the full food list, and foodDetails holds the filtered
 * list that is shown. Each row shows a name, portion, health-dollar value, like/dislike state, and
 * a tick or plus icon that marks whether the food is logged for the current meal and date. filter
 * rebuilds foodDetails from data, word by word through filterWord, then sorts it by popularity and
 * calls notifyDataSetChanged so getView redraws from it. Row clicks go to the fragment's
 * onFoodClick with the row position, so positions must index foodDetails as it stands when
 * clicked. Ratings are read and saved through Utility, keyed by the food id.
 */
package com.jalvotia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotia.activities.CommonData;
import com.jalvotia.activities.SearchFoodFragment;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.SwipedData;
import com.jalvotia.utils.CustomTracker;
import com.jalvotia.utils.RatingBar;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * No items are passed to the ArrayAdapter superclass, so its own item storage stays empty; the row
 * count and the rows come only from foodDetails through the overrides below.
 */
public class SearchBarAdapter extends ArrayAdapter<SearchBarAdapter> {

	/**
	 * The caller's own list, not a copy: filter clears and refills it in place, so the caller sees
	 * the filtered results as well; getCount and getView read it.
	 */
	public final List<FoodEntity> foodDetails;
	/**
	 * Snapshot of the foods given at construction. filter and filterWord search it or restore from
	 * it, and nothing here changes it afterwards.
	 */
	public final List<FoodEntity> data;
	public final ListView searchListview;
	public Context context;
	public final SearchFoodFragment fragment;
	public final SessionManager session;
	/**
	 * Everything the client has logged, loaded in the constructor by client id; filterWord gives a
	 * 10-point boost to foods found in it.
	 */
	public List<DietDiarySwipe> allLoggedData = new ArrayList<DietDiarySwipe>();
	/**
	 * Logged entries that getView reads to choose the tick or plus icon for each row; it may be
	 * null, which getView checks.
	 */
	public List<DietDiarySwipe> selectedData;
	public final CustomTracker customTracker;

	public SearchBarAdapter(Context context, SearchFoodFragment fragment, List<FoodEntity> data,
			ListView searchListview, List<DietDiarySwipe> selectedData, CustomTracker customTracker) {
		super(context, R.layout.search_bar_items_list);
		this.selectedData = selectedData;
		this.context = context;
		this.foodDetails = data;
		this.data = new ArrayList<>();
		// A null or empty list leaves data empty, so an empty query in filter then restores
		// nothing.
		if (data != null && !data.isEmpty()) {
			this.data.addAll(data);
		}
		this.searchListview = searchListview;
		this.fragment = fragment;
		this.session = new SessionManager(TWApp.appContext);
		this.allLoggedData = CommonData.getLoggedDataFromSearch(session.getClientId());
		this.customTracker = customTracker;
	}

	@Override
	public int getCount() {
		return foodDetails.size();
	}

	/**
	 * Returns the live filtered list, which changes on every filter call.
	 */
	public List<FoodEntity> getFoodSearchedList() {
		return foodDetails;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever filter reorders the list.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its views are looked up once; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_bar_items_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions are stored in tags so the meals and no_plates click handlers read the row's
		// current position from the view.
		holder.meals.setTag(position);
		holder.no_plates.setTag(position);
		holder.health_dollor.setTag(position);
		holder.llDolor.setTag(position);
		// A recycled row may still carry the previous row's click handler; clearing it first keeps
		// rows without a food id unclickable.
		convertView.setOnClickListener(null);
		convertView.setClickable(false);

		if (foodDetails != null && foodDetails.size()>0 && foodDetails.get(position).getFood_name()!=null) {
			holder.meals.setText(foodDetails.get(position).getFood_name());
			// This exact text marks a header row, shown as three lines of larger text with no
			// checkbox, portion, brand or health dollars.
			if(foodDetails.get(position).getFood_name().equals("Select one of the following options, only if you have eaten 3+ foods & it’s difficult to log. Otherwise, log foods separately.")){
				holder.chbMealSelection.setVisibility(View.GONE);
				holder.meals.setTextSize(14);
				holder.meals.setMaxLines(3);
				holder.meals.setTypeface(null, Typeface.BOLD);
				holder.meals.setTextColor(Color.BLACK);
				holder.no_plates.setVisibility(View.GONE);
				holder.brandName.setVisibility(View.GONE);
				holder.llDolor.setVisibility(View.VISIBLE);
				holder.health_dollor.setVisibility(View.GONE);
				holder.health_dollar_image.setVisibility(View.GONE);
				holder.itemFeedbackView.setVisibility(View.GONE);
			}else{
				holder.chbMealSelection.setVisibility(View.VISIBLE);
				holder.meals.setTextSize(12);
				holder.meals.setMaxLines(2);
				holder.meals.setTypeface(null, Typeface.BOLD);
				holder.meals.setTextColor(Color.BLACK);

				holder.no_plates.setVisibility(View.VISIBLE);
				holder.llDolor.setVisibility(View.VISIBLE);
				holder.health_dollor.setVisibility(View.VISIBLE);
				holder.health_dollar_image.setVisibility(View.VISIBLE);
				holder.brandName.setVisibility(View.VISIBLE);
				holder.itemFeedbackView.setVisibility(View.GONE);

			}

			FoodEntity food = foodDetails.get(position);
			// Click handlers, icons, portion, health dollars and ratings are set up only for foods
			// with an id; other rows show just the name.
			if(food != null && food.getFood_Id() != null){
				// All three click handlers forward to the fragment only for positions still inside
				// foodDetails, and they ignore the header text and a "Recent Items" row.
				holder.meals.setOnClickListener(v -> {
					Utility.doVibrate(context);
					int pos = (Integer)v.getTag();
					if(foodDetails.size()>0 && foodDetails.size()>pos){
						if(!foodDetails.get(pos).getFood_name().equals("Select one of the following options, only if you have eaten 3+ foods & it’s difficult to log. Otherwise, log foods separately.")){
							if(!foodDetails.get(pos).getFood_name().equals("Recent Items")){
								fragment.onFoodClick(pos, false);
							}
						}
					}
				});
				holder.no_plates.setOnClickListener(v -> {
					Utility.doVibrate(context);
					int pos = (Integer)v.getTag();
					if(foodDetails.size()>0 && foodDetails.size()>pos){
						if(!foodDetails.get(pos).getFood_name().equals("Select one of the following options, only if you have eaten 3+ foods & it’s difficult to log. Otherwise, log foods separately.")){
							if(!foodDetails.get(pos).getFood_name().equals("Recent Items")){
								fragment.onFoodClick(pos, false);
							}
						}
					}
				});
				// Unlike the two handlers above, this one uses the position captured when the row
				// was bound, not a tag.
				convertView.setOnClickListener(v -> {
					Utility.doVibrate(context);
					if(foodDetails.size()>0 && foodDetails.size()>position){
						if(!foodDetails.get(position).getFood_name().equals("Select one of the following options, only if you have eaten 3+ foods & it’s difficult to log. Otherwise, log foods separately.")){
							if(!foodDetails.get(position).getFood_name().equals("Recent Items")){
								fragment.onFoodClick(position, false);
							}
						}
					}
				});
				// The id is looked up by its string form. onOff(false) resets the row to the
				// not-logged look before the logged-entry check further down may switch it.
				boolean isJalvotiaFood = Utility.getJalvotiaFoodListId().contains(food.getFood_Id().toString());
				onOff(false,holder,isJalvotiaFood,food);

				try {
					Long.parseLong(food.getFood_Id().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				ViewHolder finalHolder = holder;
				// Each of the four smiley handlers saves the rating under the food id with an
				// empty third argument and then hides all four smileys; only the two dislike
				// handlers also open the dislike popup for this row's food.
				holder.dislikeSmileyGreyView.setOnClickListener(v -> {
					if (foodDetails.size() > 0) {
						Utility.saveFoodRating("DISLIKE",food.getFood_Id(),"");
						finalHolder.dislikeSmileyColorView.setVisibility(View.GONE);
						finalHolder.dislikeSmileyGreyView.setVisibility(View.GONE);
						finalHolder.likeSmileyColorView.setVisibility(View.GONE);
						finalHolder.likeSmileyGreyView.setVisibility(View.GONE);
						Utility.openDislikePop1(context,foodDetails.get(position));
					}
				});
				ViewHolder finalHolder1 = holder;
				holder.dislikeSmileyColorView.setOnClickListener(v -> {
					if (foodDetails.size() > 0) {
						Utility.saveFoodRating("DISLIKE",food.getFood_Id(),"");
						finalHolder1.dislikeSmileyColorView.setVisibility(View.GONE);
						finalHolder1.dislikeSmileyGreyView.setVisibility(View.GONE);
						finalHolder1.likeSmileyColorView.setVisibility(View.GONE);
						finalHolder1.likeSmileyGreyView.setVisibility(View.GONE);
						Utility.openDislikePop1(context,foodDetails.get(position));
					}
				});
				ViewHolder finalHolder2 = holder;
				holder.likeSmileyGreyView.setOnClickListener(v -> {
					if (foodDetails.size() > 0) {
						Utility.saveFoodRating("LIKE",food.getFood_Id(),"");
						finalHolder2.likeSmileyColorView.setVisibility(View.GONE);
						finalHolder2.likeSmileyGreyView.setVisibility(View.GONE);
						finalHolder2.dislikeSmileyColorView.setVisibility(View.GONE);
						finalHolder2.dislikeSmileyGreyView.setVisibility(View.GONE);
					}
				});
				ViewHolder finalHolder3 = holder;
				holder.likeSmileyColorView.setOnClickListener(v -> {
					if (foodDetails.size() > 0) {
						Utility.saveFoodRating("LIKE",food.getFood_Id(),"");
						finalHolder3.likeSmileyColorView.setVisibility(View.GONE);
						finalHolder3.likeSmileyGreyView.setVisibility(View.GONE);
						finalHolder3.dislikeSmileyColorView.setVisibility(View.GONE);
						finalHolder3.dislikeSmileyGreyView.setVisibility(View.GONE);
					}
				});
				// A row with an article link gets an icon after its name: a video icon for a valid
				// YouTube link, a recipe icon for any other valid link. Otherwise
				// getFoodIconFromJson receives the name and the raw link value.
				if (foodDetails.get(position).getArticleUrl() != null && !foodDetails.get(position).getArticleUrl().isEmpty()) {
					if (Utility.isValidUrl(foodDetails.get(position).getArticleUrl())) {
						if(Utility.isValidYoutube(foodDetails.get(position).getArticleUrl())){
							Utility.showNameWitYoutubeUIcon(context, holder.meals, foodDetails.get(position).getFood_name());
						} else {
							Utility.showNameWithRecipeIcon(context, holder.meals, foodDetails.get(position).getFood_name());
						}
					} else {
						Utility.getFoodIconFromJson(context, holder.meals, foodDetails.get(position).getFood_name(), foodDetails.get(position).getArticleUrl());
					}
				} else {
					holder.meals.setText(foodDetails.get(position).getFood_name());
				}

				// The preferred portion wins when a preferred unit is set; otherwise the default
				// quantity and unit are shown, so prefqty 2 with prefunit "cup" gives "2 cup".
				if (food.getPrefunit() != null) {
					holder.no_plates.setText(food.getPrefqty() + " " + food.getPrefunit());
				} else {
					holder.no_plates.setText(food.getFood_qty() + " " + food.getFood_unit());
				}
				holder.brandName.setText("");

				// Health dollars are computed only for the preferred portion; the row shows N/A
				// when there is no preferred unit or when the conversion returns null.
				if (food.getPrefunit() != null) {
					Long hd = food.convertHealthDollars(food.getPrefqty(), food.getPrefunit());
					if(hd != null){
						holder.health_dollor.setText(hd + "");
					}else{
						holder.health_dollor.setText("N/A");
					}
				} else {
					holder.health_dollor.setText("N/A");
				}

				// A stored DISLIKE or LIKE goes to setRating; any other stored value hides all
				// four smileys.
				if (foodDetails.size() > 0 && foodDetails.get(position).getFood_Id() != null) {
					if (Utility.getFoodRating(foodDetails.get(position).getFood_Id().toString()).equalsIgnoreCase("DISLIKE")) {
						setRating(false, holder);
					} else if (Utility.getFoodRating(foodDetails.get(position).getFood_Id().toString()).equalsIgnoreCase("LIKE")) {
						setRating(true, holder);
					} else {
						holder.likeSmileyColorView.setVisibility(View.GONE);
						holder.likeSmileyGreyView.setVisibility(View.GONE);
						holder.dislikeSmileyColorView.setVisibility(View.GONE);
						holder.dislikeSmileyGreyView.setVisibility(View.GONE);
					}
				} else {
					holder.likeSmileyColorView.setVisibility(View.GONE);
					holder.likeSmileyGreyView.setVisibility(View.GONE);
					holder.dislikeSmileyColorView.setVisibility(View.GONE);
					holder.dislikeSmileyGreyView.setVisibility(View.GONE);
				}
				// A null or empty list leaves the row as set above. Entries for other foods reset
				// the icon to plus as the loop passes them, and the matching entry's quantity and
				// unit replace the default portion.
				if(selectedData!=null && selectedData.size() >0){
					// the first logged entry for this food decides the row's state
					for (DietDiarySwipe item : selectedData) {
						if(item.getFood_id().equals(String.valueOf(foodDetails.get(position).getFood_Id()))){
							// A tick needs both the same meal and the same date. currentMealTime
							// is 1-based, so a value of 2 is compared against element 1 of the
							// meal-times list; any other meal or date gets the plus icon and the
							// normal look.
							if (item.getMeal_time().equals(CommonData.getMealTimesList().get(SearchFoodFragment.currentMealTime -1)) && item.getDate().equals(SearchFoodFragment.workingDate)) {
								holder.chbMealSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.food_log_tick));
								onOff(true,holder, isJalvotiaFood, food);
							}else{
								holder.chbMealSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.food_log_plus));
								onOff(false,holder, isJalvotiaFood, food);
							}
							// The logged health-dollar value replaces the computed one only when
							// the entry has both a quantity and a unit and its food data was
							// found.
							SwipedData swipedData = item.getFoodDataFromId();
							holder.no_plates.setText(item.getQty()+ " " + item.getUnit());
							if(swipedData != null){
								holder.brandName.setText("");
								if(item.getQty() != null && item.getUnit() != null){
									if(swipedData.getHealthDolor() != null){
										holder.health_dollor.setText(swipedData.getHealthDolor()+"");
									}else{
										holder.health_dollor.setText("N/A");
									}
								}
							}
							// Returning here skips the remaining entries, including their
							// plus-icon reset.
							return convertView;
						}
						holder.chbMealSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.food_log_plus));
					}
				}
			}
		}
		return convertView;
	}

	/**
	 * Switches a row between two looks. Logged: tick icon, health-dollar box shown, feedback and
	 * star hidden, texts at half opacity. Not logged: plus icon and full opacity. In the logged
	 * look, non-Jalvotia foods also hide the rating bar.
	 */
	public final void onOff(Boolean status, ViewHolder holder, boolean isJalvotiaFood, FoodEntity food){
		if(status){
			holder.chbMealSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.food_log_tick));
			if (isJalvotiaFood) {
				holder.llDolor.setVisibility(View.VISIBLE);
				holder.itemFeedbackView.setVisibility(View.GONE);
				holder.ratingStarImageView.setVisibility(View.GONE);
			}else {
				holder.llDolor.setVisibility(View.VISIBLE);
				holder.itemFeedbackView.setVisibility(View.GONE);
				holder.ratingStarImageView.setVisibility(View.GONE);
				holder.checkBoxRatingBar.setVisibility(View.GONE);
			}
			holder.meals.setAlpha((float) 0.5);
			holder.no_plates.setAlpha((float) 0.5);
			holder.brandName.setAlpha((float) 0.5);
		}else{
			holder.chbMealSelection.setImageDrawable(context.getResources().getDrawable(R.drawable.food_log_plus));

			holder.itemFeedbackView.setVisibility(View.GONE);
			holder.ratingStarImageView.setVisibility(View.GONE);
			holder.checkBoxRatingBar.setVisibility(View.GONE);

			// When health dollars are turned off, the box keeps whatever visibility it already
			// had, since nothing here hides it.
			if(Utility.isHealthDollarVisible()){
				holder.llDolor.setVisibility(View.VISIBLE);
			}

			holder.meals.setAlpha((float) 1);
			holder.no_plates.setAlpha((float) 1);
			holder.brandName.setAlpha((float) 1);

		}
		holder.llDolor.invalidate();
	}

	/**
	 * true hides both like smileys and the grey dislike smiley; false hides both dislike smileys
	 * and the grey like smiley. In each case the remaining coloured smiley keeps its current
	 * visibility.
	 */
	public final void setRating(Boolean rating,ViewHolder holder) {
		if(rating){
			holder.likeSmileyColorView.setVisibility(View.GONE);
			holder.likeSmileyGreyView.setVisibility(View.GONE);
			holder.dislikeSmileyGreyView.setVisibility(View.GONE);
		} else {
			holder.dislikeSmileyColorView.setVisibility(View.GONE);
			holder.dislikeSmileyGreyView.setVisibility(View.GONE);
			holder.likeSmileyGreyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the views of one inflated row, so getView looks them up only when the row is first
	 * created.
	 */
	public class ViewHolder {
		public final TextView meals;
		public final TextView no_plates;
		public final ImageView chbMealSelection;
		public final TextView health_dollor;
		public final ImageView health_dollar_image;
		public final LinearLayout llDolor;
		public final TextView brandName;
		public final LinearLayout itemFeedbackView;
		public final ImageView dislikeSmileyColorView;
		public final ImageView dislikeSmileyGreyView;
		public final ImageView likeSmileyColorView;
		public final ImageView likeSmileyGreyView;
		public final ImageView ratingStarImageView;
		public final RatingBar checkBoxRatingBar;

		public ViewHolder(View convertView) {
			meals = convertView.findViewById(R.id.mealsDetails);
			no_plates = convertView.findViewById(R.id.no_of_plates);
			chbMealSelection = convertView.findViewById(R.id.chb_mealselection);
			health_dollor = convertView.findViewById(R.id.health_dolor);
			health_dollar_image = convertView.findViewById(R.id.search_bar_health_dollar_image);
			// This health-dollar setting is applied only once, when the row is created; getView's
			// food-row branch later sets these views visible again.
			if(!Utility.isHealthDollarVisible()){
				health_dollor.setVisibility(View.GONE);
				health_dollar_image.setVisibility(View.GONE);
			}
			llDolor = convertView.findViewById(R.id.ll_dolor);
			brandName = convertView.findViewById(R.id.tv_brand_name);
			itemFeedbackView = convertView.findViewById(R.id.itemFeedbackView);
			dislikeSmileyColorView = convertView.findViewById(R.id.dislikeSmileyColorView);
			dislikeSmileyGreyView = convertView.findViewById(R.id.dislikeSmileyGreyView);
			likeSmileyColorView = convertView.findViewById(R.id.likeSmileyColorView);
			likeSmileyGreyView = convertView.findViewById(R.id.likeSmileyGreyView);
			ratingStarImageView = convertView.findViewById(R.id.rating_start_image_view);
			ratingStarImageView.setVisibility(View.GONE);
			checkBoxRatingBar = convertView.findViewById(R.id.check_box_rating_bar);
			checkBoxRatingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds foodDetails from data for a query and then notifies the list. The query keeps only
	 * letters, digits, underscore and whitespace, is lowercased and trimmed, so "Dal, Fry!"
	 * becomes "dal fry".
	 */
	public void filter(String query, boolean isOnlyPopular, String category) {
		if(query != null) {
			query = query.replaceAll("[^\\w\\s]", "").toLowerCase(Utility.getLocalTime()).trim();
		} else {
			query = "";
		}
		// An empty query hides the list view but still refills foodDetails with every food, so the
		// adapter stays populated behind the hidden view.
		if(query.isEmpty()){
			searchListview.setVisibility(View.INVISIBLE);
		}
		foodDetails.clear();
		if (query.length() == 0) {
			foodDetails.addAll(data);
		} else if(isOnlyPopular){
			for (FoodEntity food : data) {
				if(food != null && food.getCategory() != null && !food.getCategory().equalsIgnoreCase("Category") &&
						category != null && food.getCategory().toLowerCase().contains(category.toLowerCase()) &&
						food.getFood_name() != null && (food.getFood_name().toLowerCase(Utility.getLocalTime()).contains(query) || (food.getSearchindex() != null && food.getSearchindex().toLowerCase(Utility.getLocalTime()).contains(query)))){
					// Food type adds 1 plus the absolute value of (4 minus the type minus the
					// session preference), divided by 4. Type 1 with preference 1 gives 1 + 2/4 =
					// 1.5; no type gives 0.
					double score =0;
					if(food.getFoodType() != null){
						score = 1 +(Math.abs(4-food.getFoodType()-session.getFoodPref())/4.0);
					}else{
						score = 0;
					}
					// The score adds 1 for an exact name match, 1 when the name is fewer than 8
					// characters longer than the query, 1 when the brand is null or Jalvotia, and
					// popularity over 10.
					score = score +  (food.getFood_name().toLowerCase().equals(query.toLowerCase())? 1 : 0) + (food.getFood_name().length()-query.length() >= 8 ? 0 : 1) +
							(food.getBrand() != null && !food.getBrand().equalsIgnoreCase("Jalvotia") ? 0 : 1)  + (food.getPopularity() != null ? food.getPopularity()/10:0)*1.0;
					// The score is stored even on foods that the visibility check then leaves out.
					food.setScore(score);
					if(food.getVisibility() != null && food.getVisibility() != 0) {
						foodDetails.add(food);
					}
				}
			}
		}else {
			// Words are filtered in order: the first selects from all foods, and each later word
			// narrows the previous result. Empty pieces from repeated spaces are skipped, but
			// their index still counts, so they never turn a later word into a first word.
			if(query.contains(" ")){
				String[] words = query.split(" ");
				for(int i=0; i < words.length;i++) {
					String word = words[i];
					if(!word.equals("")) {
						filterWord(word.replaceAll("\\s",""), i);
					}
				}
			}else {
				if(!query.equals("") && !query.equals(" ")) {
					filterWord(query.replaceAll("\\s",""), 0);
				}
			}
		}

		// Sorting uses popularity alone, highest first after the reverse; this comparator does not
		// read the scores set above. If a comparison throws, the reverse is skipped and the list
		// is still notified.
		try {
			Collections.sort(foodDetails, new CustomComparator());
			Collections.reverse(foodDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}

		notifyDataSetChanged();
	}

	/**
	 * Scores foods against one query word and adds those with a positive total to foodDetails.
	 * selection 0 means the first word: candidates come from data, and foodDetails is expected to
	 * have been cleared by filter. A later word takes its candidates from foodDetails, clears it
	 * and keeps only those that match again. If nothing is left from earlier words, it falls back
	 * to data and scores the word as a first word.
	 */
	public final void filterWord(String query, int selection) {
		List<FoodEntity> tempData= new ArrayList<>();
		if(selection == 0) {
			tempData.clear();
			tempData.addAll(data);
		}else {
			tempData.clear();
			if (foodDetails != null && foodDetails.size() > 0) {
				tempData.addAll(foodDetails);
			} else {
				tempData.addAll(data);
				selection = 0;
			}
			foodDetails.clear();
		}
		for (FoodEntity food : tempData) {
			// A food is never scored if it has no category, has the literal category "Category",
			// has a visibility that is null or 0, or lacks a name or search index.
			if (food != null && food.getCategory() != null && !food.getCategory().equalsIgnoreCase("Category") && food.getVisibility() != null && food.getVisibility() != 0 && food.getFood_name() != null && food.getSearchindex()!= null) {
				String foodName = food.getFood_name().toLowerCase();
				String tempName = food.getSearchindex().toLowerCase();
				query = query.toLowerCase();
				double tempScore;
				// An exact name match scores 5, whatever the word's position.
				if (foodName.equals(query)) {
					tempScore = 5.0;
				} else if(selection == 0) {
					if (foodName.contains(query)) {
						if (foodName.equalsIgnoreCase(query)) {
							tempScore = 5.0;
						} else if (StringUtils.startsWith(foodName, query)) {
							tempScore = 4.0;
						} else if (foodName.contains(" ")) {
							// Splits on whitespace, colon, hyphen, underscore, slash, comma,
							// parentheses and semicolon.
							String[] tempWords = foodName.split("[\\s:\\-:\\_:\\/:\\,:\\(,:\\):\\;]");
							tempScore = 0;
							for (String word : tempWords) {
								if (word.equalsIgnoreCase(query)) {
									tempScore = 4.0;
								} else if (StringUtils.startsWith(word, query)) {
									tempScore = 3.0;
								}
							}
						} else {
							tempScore = 2.0;
						}
					} else {
						tempScore = 0;
					}
					// A search-index match replaces the name score rather than adding to it. For
					// query "rice", the name "rice bowl" first gets 4, then a search index
					// starting with "rice" sets it to 2. A multi-word index with no matching word
					// keeps the name score.
					if (tempName.contains(query)) {
						if (StringUtils.startsWith(tempName, query)) {
							tempScore = 2.0;
						} else if (tempName.contains(" ")) {
							String[] tempWords = tempName.split("[\\s:\\-:\\_:\\/:\\,:\\(,:\\):\\;]");
							for (String word : tempWords) {
								if (word.equalsIgnoreCase(query)) {
									tempScore = 1.0;
								} else if (StringUtils.startsWith(word, query)) {
									tempScore = 0.5;
								}
							}
						} else {
							tempScore = 0.25;
						}
					}
				}else{
					// Later words build on the score the food got for the previous word. Name
					// pieces are split on punctuation only and then lose their spaces, so "brown
					// rice" becomes the single piece "brownrice". A piece equal to the query adds
					// 3 and a piece starting with it adds 2. A piece containing it elsewhere
					// subtracts 1, or 2 when the name is at least 12 characters longer than the
					// query. So a previous score of 8 with query "rice" gives 7.
					String[] tempWords = foodName.split("[\\-:\\_:\\/:\\,:\\(,:\\):\\;]");
					tempScore = 0;
					for (String word1 : tempWords) {
						String word = word1.replaceAll("\\s", "");
						if(word.replaceAll("\\s","").equalsIgnoreCase(query)){
							tempScore = food.getScore()+3;
						}else if(word.replaceAll("\\s","").contains(query)){
							if (StringUtils.startsWith(word, query)) {
								tempScore = food.getScore()+2.0;
							}else{
								if((foodName.length() - query.length()) >= 12){
									tempScore = food.getScore()-2.0;
								}else{
									tempScore = food.getScore()-1.0;
								}
							}
						}
					}
					// The search index is scored the same way, and it overrides the name result
					// whenever one of its pieces matches.
					tempWords = tempName.split("[\\-:\\_:\\/:\\,:\\(,:\\):\\;]");
					for (String word1 : tempWords) {
						String word = word1.replaceAll("\\s", "");
						if(word.replaceAll("\\s","").equalsIgnoreCase(query)){
							tempScore = food.getScore()+3;
						}else if(word.replaceAll("\\s","").contains(query)){
							if (StringUtils.startsWith(word, query)) {
								tempScore = food.getScore()+2.0;
							}else{
								if((tempName.length() - query.length()) >= 12){
									tempScore = food.getScore()-2.0;
								}else{
									tempScore = food.getScore()-1.0;
								}
							}
						}
					}
				}
				double indexScore;
				// The index bonus applies only when nothing else scored: a search-index piece that
				// equals the query once its spaces are removed adds 1.
				if(tempScore == 0 && tempName.contains(query)){
					String[] tempWords = tempName.split("[\\-:\\_:\\/:\\,:\\(,:\\):\\;]");
					indexScore = 0;
					for (String word : tempWords) {
						if(word.replaceAll("\\s","").equals(query)){
							indexScore = 1.0;
						}
					}
				}else{
					indexScore = 0;
				}
				if(tempScore>0 || indexScore>0 ) {

					// Popularity adds a tenth of its value, so 25 gives 2.5. Food type adds 1 plus
					// the same distance as in filter, but divided by 0.5, so type 1 with
					// preference 1 gives 1 + 2/0.5 = 5.
					double popularityScore = food.getPopularity() != null ? food.getPopularity() / 10.0 : 0;
					double tempScore2 = food.getFoodType() != null ? 1 + (Math.abs(4 - food.getFoodType() - session.getFoodPref()) / 0.5) : 0;

					List<DietDiarySwipe> swipeHistory = allLoggedData;

					// foods the client has logged before get a boost
					double loggedScore = 0.0;
					// The logged boost is checked only once foodDetails already holds a food, and
					// ids are compared as ints; a logged food_id that is not a number throws
					// NumberFormatException out of filter.
					if(swipeHistory != null && swipeHistory.size() > 0 && foodDetails != null && foodDetails.size() > 0){
						for(DietDiarySwipe dietDiarySwipe: swipeHistory){
							if(food.getFood_Id().intValue() == Integer.parseInt(dietDiarySwipe.getFood_id())){
								loggedScore = 10.0;
								break;
							}
						}
					}
					// Total = match score + popularity + index bonus + food type + logged boost;
					// only a positive total keeps the food.
					food.setScore(tempScore + popularityScore + indexScore + tempScore2 + loggedScore);
					if (food.getScore() > 0) {
						foodDetails.add(food);
					}
				}
			}
		}
	}

	/**
	 * Orders foods by popularity, lowest first, and treats the pair as equal when either food is
	 * null. Comparing popularity unboxes it, so a null popularity throws.
	 */
	public class CustomComparator implements Comparator<FoodEntity> {
		@Override
		public int compare(FoodEntity x, FoodEntity y) {
			int sortingOrder = 0;
			if (x != null && y != null) {
				if (x.getPopularity() < y.getPopularity()) {
					sortingOrder = -1;
				} else if (x.getPopularity() > y.getPopularity())    {
					sortingOrder = 1;
				} else {
					sortingOrder = 0;
				}
			}
			return sortingOrder;
		}
	}
}
