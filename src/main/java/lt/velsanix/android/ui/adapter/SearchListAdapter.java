/*
 * Lists search results with a caller-supplied row layout and view ids, binding each entry's title,
 * optional subtitle and details, an icon chosen by iconType, and a payload. getView inflates a row
 * once, caches its views in a TextViewHolder kept in the row's tag, and reuses that holder for
 * recycled rows. The whole entry list is replaced through setEntries, and the positions used by
 * getView and getItem index into it.
 */
package lt.velsanix.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import javolution.util.FastList;

import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;

public final class SearchListAdapter extends BaseAdapter
{
	/**
	 * Replaced by setEntries rather than copied, so later changes to the passed list show up here.
	 */
	private FastList<SearchListAdapterEntry> entries;

	private final Context context;
	private final LayoutInflater layoutInflater;
	private final int itemLayoutRes;
	private final int primaryTextId;
	private final int secondaryTextId;
	private final int tertiaryTextId;
	private final int iconId;

	/**
	 * Builds an adapter without a tertiary line; -1 as tertiaryTextId makes getView skip it, and
	 * -1 as secondaryTextId skips the subtitle the same way.
	 */
	public SearchListAdapter(Activity activity, int itemLayoutRes, int primaryTextId, int secondaryTextId, int iconId)
	{
		context = activity;
		layoutInflater = activity.getLayoutInflater();

		this.itemLayoutRes = itemLayoutRes;
		this.primaryTextId = primaryTextId;
		this.secondaryTextId = secondaryTextId;
		this.tertiaryTextId = -1;
		this.iconId = iconId;

		entries = new FastList<>();
	}

	public SearchListAdapter(Activity activity, int itemLayoutRes, int primaryTextId, int secondaryTextId, int tertiaryTextId, int iconId)
	{
		context = activity;
		layoutInflater = activity.getLayoutInflater();

		this.itemLayoutRes = itemLayoutRes;
		this.primaryTextId = primaryTextId;
		this.secondaryTextId = secondaryTextId;
		this.tertiaryTextId = tertiaryTextId;
		this.iconId = iconId;

		entries = new FastList<>();
	}

	@Override
	public SearchListAdapterEntry getItem(int position)
	{
		return entries.get(position);
	}

	/**
	 * Swaps the backing list reference; the adapter does not notify its view, so callers must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setEntries(FastList<SearchListAdapterEntry> entries)
	{
		this.entries = entries;
	}

	@Override
	public int getCount()
	{
		return entries.size();
	}

	@Override
	public long getItemId(int position)
	{
		// A failed lookup, such as a position outside the list, returns -1 instead of throwing.
		try
		{
			return entries.get(position).hashCode();
		} catch (final Exception ex)
		{
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final TextViewHolder viewHolder;
		final View view;

		// On inflation fonts are applied once, and an id of -1 leaves the matching holder field
		// null, which later turns off binding for that line.
		if (convertView == null)
		{
			view = layoutInflater.inflate(itemLayoutRes, parent, false);

			viewHolder = new TextViewHolder();

			viewHolder.primaryText = (TextView) view.findViewById(primaryTextId);
			viewHolder.primaryText.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());

			if (secondaryTextId != -1)
			{
				viewHolder.secondaryText = (TextView) view.findViewById(secondaryTextId);
				viewHolder.secondaryText.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
			}
			
			if (tertiaryTextId != -1)
			{
				viewHolder.tertiaryText = (TextView) view.findViewById(tertiaryTextId);
				viewHolder.tertiaryText.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());
			}

			viewHolder.icon = (ImageView) view.findViewById(iconId);

			view.setTag(viewHolder);
		} else
		{
			view = convertView;

			// Recycled rows carry their holder in the tag, so findViewById is not repeated.
			viewHolder = (TextViewHolder) view.getTag();
		}

		final SearchListAdapterEntry entry = getItem(position);

		// The title is set as is, with no null or empty check.
		viewHolder.primaryText.setText(entry.title);

		if (viewHolder.secondaryText != null)
		{
			// A null or empty subtitle hides the line with GONE instead of leaving a blank gap.
			if ((entry.subtitle != null) && (entry.subtitle.length() > 0))
			{
				viewHolder.secondaryText.setText(entry.subtitle);

				viewHolder.secondaryText.setVisibility(View.VISIBLE);
			} else
			{
				viewHolder.secondaryText.setVisibility(View.GONE);
			}
		}

		if (viewHolder.tertiaryText != null)
		{
			if ((entry.details != null) && (entry.details.length() > 0))
			{
				viewHolder.tertiaryText.setText(entry.details);

				viewHolder.tertiaryText.setVisibility(View.VISIBLE);
			} else
			{
				viewHolder.tertiaryText.setVisibility(View.GONE);
			}
		}

		// Icons are drawn as the ImageView's background; a null type clears it and collapses the
		// view.
		if (entry.iconType == null)
		{
			// setBackground exists only from API 16 (Jelly Bean), so older devices use the
			// deprecated setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				viewHolder.icon.setBackgroundDrawable(null);
			} else
			{
				viewHolder.icon.setBackground(null);
			}

			viewHolder.icon.setVisibility(View.GONE);
		} else
		{
			int iconRes;

			// Types 2 and 4 share one drawable; any type outside 1 to 5 maps to -1 and is then
			// handled like a null type.
			switch (entry.iconType.intValue())
			{
			case 1:
				iconRes = R.drawable.ic_home;
				break;

			case 2:
				iconRes = R.drawable.ic_location_velsanix;
				break;

			case 3:
				iconRes = R.drawable.ic_location_google;
				break;

			case 4:
				iconRes = R.drawable.ic_location_velsanix;
				break;

			case 5:
				iconRes = R.drawable.ic_location_foursquare;
				break;

			default:
				iconRes = -1;
			}

			if (iconRes != -1)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					viewHolder.icon.setBackgroundDrawable(ContextCompat.getDrawable(context, iconRes));
				} else
				{
					viewHolder.icon.setBackground(ContextCompat.getDrawable(context, iconRes));
				}

				viewHolder.icon.setVisibility(View.VISIBLE);
			} else
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					viewHolder.icon.setBackgroundDrawable(null);
				} else
				{
					viewHolder.icon.setBackground(null);
				}

				viewHolder.icon.setVisibility(View.GONE);
			}
		}

		// The payload rides on the holder, so code holding a row view can reach it through the
		// row's getTag() and the holder's tag field.
		viewHolder.tag = entry.payload;

		return view;
	}

	/**
	 * Row data with public mutable fields; key is private and only feeds the hash.
	 */
	public static class SearchListAdapterEntry
	{
		private final String key;
		public String title;
		public String subtitle;
		public String details;
		public Object payload;
		public Integer iconType;

		public SearchListAdapterEntry(String key, String title, String subtitle, String details, Integer iconType)
		{
			this.key = key;
			this.title = title;
			this.subtitle = subtitle;
			this.details = details;
			this.iconType = iconType;
		}

		public SearchListAdapterEntry(String key, String title, String subtitle, String details, Integer iconType, Object payload)
		{
			this(key, title, subtitle, details, iconType);
			
			this.payload = payload;
		}

		/**
		 * All six fields feed the hash, and getItemId returns it, so changing any public field
		 * after binding changes that row's id.
		 */
		@Override
		public int hashCode()
		{
			int result = 17;

			result = 31 * result + ((key == null) ? 0 : this.key.hashCode());
			result = 31 * result + ((title == null) ? 0 : this.title.hashCode());
			result = 31 * result + ((subtitle == null) ? 0 : this.subtitle.hashCode());
			result = 31 * result + ((details == null) ? 0 : this.details.hashCode());
			result = 31 * result + ((iconType == null) ? 0 : this.iconType.hashCode());
			result = 31 * result + ((payload == null) ? 0 : this.payload.hashCode());

			return result;
		}
	}

	/**
	 * Caches a row's views and the bound entry's payload; a text field stays null when its id was
	 * -1.
	 */
	public static final class TextViewHolder
	{
		public TextView primaryText;
		public TextView secondaryText;
		public TextView tertiaryText;
		public ImageView icon;
		public Object tag;
	}
}
