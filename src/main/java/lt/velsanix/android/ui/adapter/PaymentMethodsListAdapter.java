/*
 * Shows payment methods as list rows, each with a title, a description and an icon that is either
 * loaded from a URL through Glide or picked from bundled drawables by the entry's type. Entries
 * are appended with addEntry and rendered by getView, which reuses a per-row ViewHolderItem kept
 * in the row's tag. That holder also listens to the Glide request, so it can swap the progress
 * spinner for the icon or hide the icon area. Row taps reach the client as the row's position,
 * carried in the container's tag.
 */
package lt.velsanix.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.R;
import lt.velsanix.android.util.FontsUtils;
import lt.velsanix.android.util.Utils;

public class PaymentMethodsListAdapter extends BaseAdapter implements View.OnClickListener
{

	/**
	 * Immutable row data; type chooses a bundled icon when iconUrl is null or empty, and "1" and
	 * "2" are the only values that show one.
	 */
	public static final class PaymentMethodsListAdapterEntry
	{
		public final String id;
		public final String type;

		public final String title;
		public final String description;
		public final String iconUrl;

		public final String extra;

		public PaymentMethodsListAdapterEntry(String id, String type, String title, String description, String iconUrl, String extra)
		{
			this.id = id;
			this.type = type;

			this.title = title;
			this.description = description;
			this.iconUrl = iconUrl;

			this.extra = extra;
		}

		/**
		 * Only the title feeds the hash, and getItemId returns it, so two entries with the same
		 * title share one item id; an untitled entry hashes to 31 * 17 + 0 = 527.
		 */
		@Override
		public int hashCode()
		{
			int result = 17;

			result = 31 * result + ((this.title == null) ? 0 : this.title.hashCode());

			return result;
		}
	}

	/**
	 * Receives the adapter position of the tapped row, which can be passed to getItem.
	 */
	public interface PaymentMethodsListAdapterClient
	{

		void onPaymentMethodClick(int position);

	}

	/**
	 * Rows in insertion order; the positions used by getView, getItem and the client index into
	 * this list.
	 */
	private FastList<PaymentMethodsListAdapterEntry> entries;

	private final Context context;
	private final LayoutInflater layoutInflater;
	private final int itemLayoutRes;

	private final PaymentMethodsListAdapterClient client;

	public PaymentMethodsListAdapter(Activity activity, PaymentMethodsListAdapterClient client)
	{
		// The application context serves fonts and Glide here, so Glide requests follow the
		// application's lifecycle rather than the activity's.
		context = activity.getApplicationContext();
		layoutInflater = activity.getLayoutInflater();

		itemLayoutRes = R.layout.row_payment_method;

		entries = new FastList<>();

		this.client = client;
	}

	/**
	 * Only appends; the adapter does not call notifyDataSetChanged, so a caller adding entries to
	 * a list already on screen must call it.
	 */
	public void addEntry(PaymentMethodsListAdapterEntry entry)
	{
		entries.add(entry);
	}

	@Override
	public PaymentMethodsListAdapterEntry getItem(int id)
	{
		return entries.get(id);
	}

	@Override
	public int getCount()
	{
		return entries.size();
	}

	@Override
	public long getItemId(int id)
	{
		// Any exception from the lookup, such as a position outside the list, yields -1 instead of
		// propagating.
		try
		{
			return entries.get(id).hashCode();
		} catch (final Exception ex)
		{
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolderItem viewHolder;
		View view = convertView;

		if (convertView == null)
		{
			viewHolder = null;
		} else
		{
			// A tag of another type makes the cast fail, which is treated the same as having no
			// holder.
			try
			{
				viewHolder = (ViewHolderItem) view.getTag();
			} catch (final Exception ex)
			{
				viewHolder = null;
			}
		}

		// A recycled view without a usable holder is replaced by a freshly inflated one
		if (viewHolder == null)
		{
			view = layoutInflater.inflate(itemLayoutRes, parent, false);

			viewHolder = new ViewHolderItem();

			viewHolder.container = (LinearLayout) view.findViewById(R.id.ll_r_pm);

			viewHolder.iconContainer = (RelativeLayout) view.findViewById(R.id.rl_r_pm_icon_container);
			viewHolder.iconProgress = (ProgressBar) view.findViewById(R.id.pb_r_pm_icon);
			viewHolder.icon = (ImageView) view.findViewById(R.id.iv_r_pm_icon);
			viewHolder.title = (TextView) view.findViewById(R.id.tv_r_pm_title);
			viewHolder.description = (TextView) view.findViewById(R.id.tv_r_pm_description);

			view.setTag(viewHolder);
		}

		viewHolder.position = position;

		final PaymentMethodsListAdapterEntry entry = getItem(position);

		// The position travels in the container's tag so the shared onClick handler can report
		// which row was tapped; it is rewritten on every bind because recycled rows change
		// position.
		viewHolder.container.setTag(Integer.valueOf(position));
		viewHolder.container.setOnClickListener(this);

		// Every bind starts from the loading state, with the spinner shown, the icon hidden but
		// still taking space and the container visible; the branches below then settle it.
		viewHolder.iconProgress.setVisibility(View.VISIBLE);
		viewHolder.icon.setVisibility(View.INVISIBLE);
		viewHolder.iconContainer.setVisibility(View.VISIBLE);

		if ((entry.iconUrl != null) && (entry.iconUrl.length() > 0))
		{
			if (BuildConfig.debug)
			{
				Utils.logLong("PMListAdapter", "image url=" + entry.iconUrl);
			}

			// The holder is the Glide listener, and its callbacks later hide the spinner and
			// either show the icon or hide the whole icon area.
			viewHolder.loadIcon(context, entry.iconUrl);
		}
		else
		{
			// Cancel any remote load still pending from the row's previous entry.
			Glide.with(context).clear(viewHolder.icon);

			// For example type "2" shows the card drawable, while an unknown type collapses the
			// icon container with GONE so the text takes its space.
			switch (entry.type)
			{
			case "1":
				viewHolder.icon.setImageResource(R.drawable.ic_va_cash);
				viewHolder.icon.setVisibility(View.VISIBLE);
				break;

			case "2":
				viewHolder.icon.setImageResource(R.drawable.ic_va_cc);
				viewHolder.icon.setVisibility(View.VISIBLE);
				break;

			default:
				viewHolder.iconContainer.setVisibility(View.GONE);
				break;
			}

			// Bundled icons appear at once, so the spinner is hidden without waiting for a
			// callback.
			viewHolder.iconProgress.setVisibility(View.GONE);
		}

		viewHolder.title.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());

		// A null or empty value is written as "" so a recycled row does not keep the previous
		// entry's text.
		if ((entry.title != null) && (entry.title.length() > 0))
		{
			viewHolder.title.setText(entry.title);
		}
		else
		{
			viewHolder.title.setText("");
		}

		viewHolder.description.setTypeface(FontsUtils.getInstance(context).getRegularTypeface());

		if ((entry.description != null) && (entry.description.length() > 0))
		{
			viewHolder.description.setText(entry.description);
		}
		else
		{
			viewHolder.description.setText("");
		}

		return view;
	}

	@Override
	public void onClick(View v)
	{
		// Only taps on the row container are handled; its tag holds the Integer position set in
		// getView.
		switch (v.getId())
		{
		case (R.id.ll_r_pm):
			client.onPaymentMethodClick(((Integer) v.getTag()).intValue());
			break;

		default:
			break;
		}
	}

	/**
	 * Holds one inflated row's views and, as Glide's RequestListener, updates those same views
	 * when a load finishes, so its callbacks act on whatever that row currently shows.
	 */
	private static class ViewHolderItem implements RequestListener<Drawable>
	{
		public LinearLayout container;

		public RelativeLayout iconContainer;
		public ProgressBar iconProgress;
		public ImageView icon;
		public TextView title;
		public TextView description;

		public int position;

		public ViewHolderItem()
		{
			position = 0;
		}

		@Override
		public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
		{
			if (BuildConfig.debug)
			{
				Utils.logLong("PMListAdapter", "onError()");

				e.printStackTrace();
			}

			try
			{
				iconContainer.setVisibility(View.GONE);
				iconProgress.setVisibility(View.GONE);
			} catch (final Exception ex)
			{
				if (BuildConfig.debug)
				{
					ex.printStackTrace();
				}
			}

			return false;
		}

		public void loadIcon(final Context context, final String iconUrl)
		{
			try
			{
				iconContainer.setVisibility(View.VISIBLE);
				iconProgress.setVisibility(View.VISIBLE);
				icon.setVisibility(View.INVISIBLE);
			} catch (final Exception ex)
			{
				if (BuildConfig.debug)
				{
					ex.printStackTrace();
				}
			}

			// into() on the same ImageView replaces any request the row started for an earlier
			// entry, so a late result from that entry does not land in this row.
			Glide.with(context)
				 .load(iconUrl)
					.listener(ViewHolderItem.this)
					.into(icon);
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
		{
			if (BuildConfig.debug)
			{
				Utils.logLong("PMListAdapter", "onSuccess()");
			}

			try
			{
				iconContainer.setVisibility(View.VISIBLE);
				iconProgress.setVisibility(View.GONE);
				icon.setVisibility(View.VISIBLE);
			} catch (final Exception ex)
			{
				if (BuildConfig.debug)
				{
					ex.printStackTrace();
				}
			}

			return false;
		}
	}
}
