/*
 * Decodes a QR code from the luminance plane of a YUV camera frame with ZXing, keeping its text
 * and the symbol's outer corners in image coordinates. decode binarizes the frame, optionally
 * inverted, detects the finder patterns and decodes the sampled grid. When that fails for a symbol
 * of 25 or more modules, AlignmentSearch probes offsets around the predicted alignment-pattern
 * center and resamples with each new center. projection builds the grid-to-image transform that
 * both paths share.
 */
package com.belvalor.pcmonitor;

import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.AlignmentPattern;
import com.google.zxing.qrcode.detector.Detector;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class QrFrame
{
	private static final Map<DecodeHintType, Boolean> HINTS =
		Collections.singletonMap( DecodeHintType.TRY_HARDER, true );

	final String text;
	/**
	 * Eight floats: x and y of the grid corners (0,0), (size,0), (size,size) and (0,size), mapped
	 * through the sampling transform.
	 */
	final float[] corners;

	private QrFrame( BitMatrix matrix, PerspectiveTransform transform )
		throws ReaderException
	{
		text = new Decoder().decode( matrix, HINTS ).getText();

		float size = matrix.getWidth();
		corners = new float[] { 0, 0, size, 0, size, size, 0, size };
		transform.transformPoints( corners );
	}

	// negative инвертирует яркость кадра перед бинаризацией. Если прямое
	// декодирование не удалось, для версий от 2 и выше ищется шаблон выравнивания.
	static QrFrame decode( byte[] data, int width, int height, boolean negative )
		throws ReaderException
	{
		LuminanceSource source = new PlanarYUVLuminanceSource(
			data, width, height, 0, 0, width, height, false );
		BitMatrix image = new HybridBinarizer(
			negative ? source.invert() : source ).getBlackMatrix();
		AlignmentSearch search = new AlignmentSearch( image );
		DetectorResult detection = search.detect( HINTS );
		int size = detection.getBits().getWidth();
		ResultPoint[] points = detection.getPoints();

		try {
			return new QrFrame(
				detection.getBits(),
				projection( points, points.length > 3 ? points[ 3 ] : null, size ) );
		} catch( ReaderException direct ) {
			// Version 1 symbols are 21 modules wide and have no alignment pattern, so smaller
			// grids rethrow the original failure.
			if( size < 25 ) throw direct;
			QrFrame repaired = search.recover( points, size );
			if( repaired == null ) throw direct;
			return repaired;
		}
	}

	/**
	 * Finder centers sit 3.5 modules in from the edges and the alignment center 6.5, hence last
	 * minus 3; for size 25, last is 21.5 and inset 18.5. Without an alignment point, the fourth
	 * image point completes the parallelogram p2 + p0 - p1.
	 */
	private static PerspectiveTransform projection(
		ResultPoint[] p, ResultPoint alignment, int size )
	{
		float last = size - 3.5f;
		float inset = alignment == null ? last : last - 3f;
		return PerspectiveTransform.
			quadrilateralToQuadrilateral(
				3.5f, 3.5f, last, 3.5f, inset, inset, 3.5f, last,
				p[ 1 ].getX(), p[ 1 ].getY(),
				p[ 2 ].getX(), p[ 2 ].getY(),
				alignment == null ? p[ 2 ].getX() + p[ 0 ].getX() -
					p[ 1 ].getX() : alignment.getX(),
				alignment == null ? p[ 2 ].getY() + p[ 0 ].getY() -
					p[ 1 ].getY() : alignment.getY(),
				p[ 0 ].getX(), p[ 0 ].getY() );
	}

	// Ищет шаблон выравнивания вокруг ожидаемого центра, перебирая смещения
	// от ближайших к дальним, и пробует декодировать сетку с каждым новым найденным центром.
	private static final class AlignmentSearch extends Detector
	{
		AlignmentSearch( BitMatrix image ) { super( image ); }

		QrFrame recover( ResultPoint[] p, int size ) throws ReaderException
		{
			float module = calculateModuleSize( p[ 1 ], p[ 2 ], p[ 0 ] );
			if( !( module >= 1 ) ) return null;

			// The alignment center lies size - 10 modules along the diagonal from the top-left
			// finder, which spans size - 7 modules to the fourth corner; for size 25 the ratio is
			// 15/18, about 0.83.
			float ratio = ( size - 10f ) / ( size - 7f );
			float x = p[ 1 ].getX() + ratio *
				( p[ 2 ].getX() + p[ 0 ].getX() - p[ 1 ].getX() * 2f );
			float y = p[ 1 ].getY() + ratio *
				( p[ 2 ].getY() + p[ 0 ].getY() - p[ 1 ].getY() * 2f );
			// Offsets are max(4, 9.5% of size) modules in pixels: 4 modules at size 25, about 5.4
			// at size 57.
			float step = Math.max( 4f, size * 0.095f ) * module;
			Set<ResultPoint> tried = new HashSet<>();
			// Nearest offsets come first, giving 25 region searches; any ReaderException just
			// moves to the next one, and a null result sends decode back to its original error.
			int[] order = { 0, 1, -1, 2, -2 };
			for( int yy : order ) {
				for( int xx : order ) {
					try {
						AlignmentPattern center = findAlignmentInRegion(
							module, Math.round( x + xx * step ),
							Math.round( y + yy * step ), 4f );
						if( !tried.add( center ) ) continue;
						PerspectiveTransform transform = projection( p, center, size );
						BitMatrix matrix = GridSampler.getInstance().sampleGrid(
							getImage(), size, size, transform );
						return new QrFrame( matrix, transform );
					} catch( ReaderException ignored ) { }
				}
			}
			return null;
		}
	}
}
