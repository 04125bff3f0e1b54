/*
 * Serves map tiles for Google Maps from JPEG sub-tiles stored under a map media item. getTile
 * packs the map settings and tile coordinates into a custom-scheme URI string and asks
 * BitmapLoader for a bitmap under that key. TileRequestHandler, a Picasso RequestHandler, accepts
 * that scheme and rebuilds a Request from the URI host. It then stitches the matching higher-zoom
 * sub-tiles into one bitmap, which getTile compresses into the Tile bytes.
 */
package cynelia.com.occasio.ui.presentation.interface_objects.views.map.google;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import cynelia.com.occasio.data_management.MediaItemParser;
import cynelia.com.occasio.io.types.data.individual.image.ImageFitMode;
import cynelia.com.occasio.io.types.data.individual.image.ImageSource;
import cynelia.com.occasio.io.types.data.individual.image.description.BitmapImageDecoder;
import cynelia.com.occasio.io.types.data.individual.map.MapType;
import cynelia.com.occasio.io.types.data.media.MediaItem;
import cynelia.com.occasio.loaders.BitmapLoader;
import cynelia.com.occasio.update_notifications.IUpdatables;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;

import java.io.ByteArrayOutputStream;

public class CustomAssetsTileProvider implements TileProvider
{
	/**
	 * When true, each stitched tile also gets its requested coordinates, zoom and a border drawn
	 * on it.
	 */
	private static final boolean SHOW_TILE_COORDS = false;

	private final int mTileWidthHeight;
	private final int mNoTileColor;
	private final MediaItem mMapMediaRef;
	private final int mZoomModifier;

	public CustomAssetsTileProvider(MapType mapType, IUpdatables parent)
	{
		mTileWidthHeight = mapType.getTileWidthHeight(parent);
		mNoTileColor = mapType.getNoTileColor(parent);
		mMapMediaRef = mapType.getMapMediaItem(parent);
		// The offset is rounded up and clamped at zero, e.g. 1.2 gives 2 and -0.5 gives 0; each
		// step doubles the sub-tile grid per side.
		mZoomModifier = Math.max((int)Math.ceil(mapType.getZoomOffset(parent)), 0);
	}

	@Override
	public Tile getTile(final int x, final int y, final int zoom)
	{
		// Every field goes into the request's string form, with the media item reduced to its id,
		// so the handler can rebuild the request from the string alone.
		TileRequestHandler.Request tileRequest = new TileRequestHandler.Request(mNoTileColor, mMapMediaRef, mTileWidthHeight, mZoomModifier, x, y, zoom);
		Bitmap bmp = BitmapLoader.getInstance().get(tileRequest.toString());

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The bitmap is encoded as JPEG at quality 100, including the 1x1 fallback bitmap.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, o);

		// Tile size comes from the bitmap itself: divisibleBy times the tile size per side when
		// any sub-tile was found, otherwise 1x1.
		return new Tile(bmp.getWidth(), bmp.getHeight(), o.toByteArray());
	}

	public static class TileRequestHandler extends RequestHandler {
		private static final String TILE_REQUEST_HANDLER_SCHEME = "TILE_REQUEST_HANDLER_SCHEME";

		private static class Request {
			/**
			 * Fields are joined with this delimiter and split on it again, so no field's text may
			 * contain it.
			 */
			private static final String DELIMITER = "ABC";

			private final int mNoTileColor;
			private final MediaItem mMapMediaRef;
			private final int mTileWidthHeight;
			private final int mZoomModifier;
			private final int x, y, zoom;

			/**
			 * Reads the seven fields in the same order toString writes them; the media item is
			 * parsed from its id.
			 */
			private Request(String uriString) {
				String[] data = uriString.split(DELIMITER);

				mNoTileColor = Integer.parseInt(data[0]);
				mMapMediaRef = MediaItemParser.parse(data[1]);
				mTileWidthHeight = Integer.parseInt(data[2]);
				mZoomModifier = Integer.parseInt(data[3]);

				x = Integer.parseInt(data[4]);
				y = Integer.parseInt(data[5]);
				zoom = Integer.parseInt(data[6]);
			}

			@Override
			public String toString() {
				return TILE_REQUEST_HANDLER_SCHEME + "://" + (mNoTileColor + DELIMITER + mMapMediaRef.getId() + DELIMITER + mTileWidthHeight + DELIMITER + mZoomModifier + DELIMITER + x + DELIMITER + y + DELIMITER + zoom);
			}

			private Request(int mNoTileColor, MediaItem mMapMediaRef, int mTileWidthHeight, int mZoomModifier, int x, int y, int zoom) {
				this.mNoTileColor = mNoTileColor;
				this.mMapMediaRef = mMapMediaRef;
				this.mTileWidthHeight = mTileWidthHeight;
				this.mZoomModifier = mZoomModifier;

				this.x = x;
				this.y = y;
				this.zoom = zoom;
			}
		}
		@Override
		public boolean canHandleRequest(com.squareup.picasso.Request data) {
			// Only URIs built by Request.toString carry this scheme, so only tile requests reach
			// load.
			return TILE_REQUEST_HANDLER_SCHEME.equals(data.uri.getScheme());
		}

		@Override
		public Result load(com.squareup.picasso.Request request, int networkPolicy) {
			long startTime = System.currentTimeMillis();
			// The host part of the URI is the delimited field list that follows "://".
			Request tileRequest = new Request(request.uri.getHost());
			Log.d("TileRequestHandler", "time taken 1= " + (System.currentTimeMillis() - startTime));

			startTime = System.currentTimeMillis();
			// The stitched bitmap is reported to Picasso as loaded from disk.
			Result r = new Result(getTile(tileRequest), Picasso.LoadedFrom.DISK);
			Log.d("TileRequestHandler", "time taken 2= " + (System.currentTimeMillis() - startTime));

			return r;
		}

		private static Bitmap getSubTile(MediaItem mapMediaRef, int x, int y, int zoom) {
			// Format indexes 2 to 4 pick zoom, x and y and skip argument 1, so zoom 11, x 6, y 10
			// gives "tiles/11.6.10.jpg".
			String tileFilename = String.format("tiles/%2$d.%3$d.%4$d.jpg", mapMediaRef, zoom, x, y);

			ImageSource.ImageSourceConfig config = new ImageSource.ImageSourceConfig(mapMediaRef, tileFilename, ImageSource.ImageSourceConfig.Mode.Normal, ImageFitMode.None, null, null);
			// getTile treats a null result as an absent sub-tile and leaves that cell in the
			// background colour.
			return new BitmapImageDecoder(config).decode(null);
		}

		private static Bitmap getTile(Request tileData) {

			// Zoom modifier - need to get higher res tiles
			final int divisibleBy = (int)Math.pow(2, tileData.mZoomModifier);
			// Example: modifier 1, tile (3, 5) at zoom 10 gives divisibleBy 2, so sub-tiles x 6 to
			// 7 and y 10 to 11 at zoom 11 fill a 2x2 grid.
			int startTileX = tileData.x * divisibleBy;
			int startTileY = tileData.y * divisibleBy;

			int zoom = tileData.zoom + tileData.mZoomModifier;

			// The output is divisibleBy tiles wide and high and has no alpha channel.
			Bitmap outputBitmap = Bitmap.createBitmap(
					divisibleBy * tileData.mTileWidthHeight,
					divisibleBy * tileData.mTileWidthHeight,
					Bitmap.Config.RGB_565
			);
			Canvas comboImage = new Canvas(outputBitmap);

			// The background stays visible wherever a sub-tile is missing.
			comboImage.drawColor(tileData.mNoTileColor);

			// Each sub-tile is read as a square of tileWidthHeight pixels from its top-left
			// corner.
			Rect srcRect = new Rect(0, 0, tileData.mTileWidthHeight, tileData.mTileWidthHeight);
			boolean subTileEncountered = false;
			for (int x = 0; x < divisibleBy; ++x) {
				for (int y = 0; y < divisibleBy; ++y) {
					Bitmap smallBitmap = getSubTile(tileData.mMapMediaRef, startTileX + x, startTileY + y, zoom);
					if (smallBitmap != null) {
						// Sub-tile (x, y) lands in grid column x and row y of the output.
						Rect dstRect = new Rect(tileData.mTileWidthHeight * x, tileData.mTileWidthHeight * y, tileData.mTileWidthHeight * (x + 1), tileData.mTileWidthHeight * (y + 1));
						comboImage.drawBitmap(smallBitmap, srcRect, dstRect, new Paint());
						subTileEncountered = true;
					}
				}
			}

			if (SHOW_TILE_COORDS) {
				// The unmodified request coordinates are drawn, not the higher-zoom sub-tile ones.
				drawTileCoords(tileData.x, tileData.y, tileData.zoom, divisibleBy, comboImage);
			}

			if (subTileEncountered) { // If none of the subtiles covered the request area, just return a single pixel of the no-tile colour
				return outputBitmap;
			}
			else {
				Bitmap singleColorBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
				Canvas c = new Canvas(singleColorBitmap);
				c.drawColor(tileData.mNoTileColor);

				return singleColorBitmap;
			}
		}

		private static void drawTileCoords(int x, int y, int zoom, final int divisibleBy, Canvas comboImage) {
			String tileXY = "(" + x + ", " + y + ")";
			String tileZoom = "zoom = " + zoom;

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

			p.setTextAlign(Paint.Align.CENTER);
			// Text size grows with divisibleBy just as the bitmap does, so the text keeps the same
			// proportion of the tile.
			p.setTextSize(18 * (divisibleBy));
			comboImage.drawText(tileXY, comboImage.getWidth() / 2, comboImage.getHeight() / 2, p);
			comboImage.drawText(tileZoom, comboImage.getWidth() / 2, comboImage.getHeight() * 2 / 3, p);

			Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
			p2.setStyle(Paint.Style.STROKE);

			// A stroke-only rectangle outlines the tile edge.
			comboImage.drawRect(0, 0, comboImage.getWidth(), comboImage.getHeight(), p2);
		}
	}
}
