/*
 * Formats the share message from localized templates. It uses the artist template when an artist
 * exists, and otherwise a title-only template that shortens the title to fit the length limit. The
 * image is the current artwork when the image-type setting is 1, or otherwise the image from the
 * settings.
 */
package com.obmelio.ru.musicplayer.share.creater;

import android.content.Context;
import android.net.Uri;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;

import java.io.File;

/**
 * Twitter message string creator.
 *
 */
public final class SimpleMessageCreater extends AbsMessageCreater {

	protected SimpleMessageCreater(final Context context, final MusicPlayer player) {
	    super(context, player);
	}

	/**
	 * Creates a message to send to twitter.
	 *
	 * @param maxMessageLength
	 *            Maximum length of message.
	 * @return A message to send to twitter.
	 */
	@Override
    protected String createMessage(int maxMessageLength) {
		return isArtistNameNull() ? createWithoutArtistNameMessage(maxMessageLength)
				: createWithArtistNameMessage(maxMessageLength);
	}

	/**
	 * Creates an image to send to twitter.
	 *
	 * @return Image Uri.
	 */
	@Override
	protected Uri createImageUri() {
		final SettingManager setting = SettingManager.getSharedManager();
		Uri imageUri = null;
		// Only setting value 1 uses the track's artwork; any other value, or no artwork, falls
		// back to the posted image from the settings.
		if (setting.getSharedImageType() == 1) {
			final String artworkPath = getArtWorkPath();
			if (!artworkPath.isEmpty()) {
				imageUri = Uri.fromFile(new File(artworkPath));
			}
		}

		return imageUri == null ? setting.getPostedImage() : imageUri;
	}

	private String createWithArtistNameMessage(final int maxMessageLength) {
		// Output format
		final String format = getOutputFormat();

		// Music meta information
		final String artistName = getArtistName();
		final String title = getTitle();

		final String bdHashTag = getHiresHashTag();

		// The template receives the format, title, artist and hashtag in that order.
		final String message = String.format(
				getContext().getString(
						R.string.ONKMessagePostToSNSFormatWithArtist),
				format, title, artistName, bdHashTag);

		// An over-long message drops the artist and uses the title-only form, which is the one
		// that truncates.
		return Integer.valueOf(message.length()).intValue() > maxMessageLength ? createWithoutArtistNameMessage(maxMessageLength)
				: message;
	}

	private String createWithoutArtistNameMessage(final int maxMessageLength) {
		// Output format
		final String format = getOutputFormat();
		// Music meta information
		final String title = getTitle();

		final String bdHashTag = getHiresHashTag();

		final String genericFormatString = getContext().getString(
				R.string.ONKMessagePostToSNSFormatWithoutArtist);
		// The space left for the title is the limit minus the template's fixed text and the
		// lengths of the format and hashtag.
		int availableTitlelength = maxMessageLength
				- String.format(genericFormatString, "", "", "").length()
				- (format.length() + bdHashTag.length());
		// Example: with a limit of 50, 10 fixed characters, a 5-character format and no hashtag,
		// 35 characters remain, so a 40-character title becomes its first 32 characters plus
		// "...", 35 in total.
		final String shortTitle = availableTitlelength < title.length() ? title
				.substring(0, availableTitlelength - OMITTED_STRING.length())
				+ OMITTED_STRING : title;
		final String message = String.format(
				genericFormatString,
				format, shortTitle, bdHashTag);
		return message;
	}


}
