package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.ReaderType;
import com.ralvavan.dp.reader.sdk.ReaderManagerService.Reader;
import com.ralvavan.dp.reader.sdk.ReaderManagerServiceImpl.ReaderNextgen;

import java.util.ArrayList;
import java.util.List;

/* package */class ReaderUtils {

	/**
	 * Build a public {@link Reader} from a private {@link com.ralvavan.dp.reader.model.Reader}.
	 * 
	 * @param reader
	 * @return
	 */
	public static Reader fromReader(com.ralvavan.dp.reader.model.Reader reader) {
		ReaderNextgen res = new ReaderNextgen();
		res.setId(reader.getId());
		res.setOrientation(getOrientation(reader.getOrientation()));
		res.setType(getReaderType(reader.getType()));
		return res;
	}

	/**
	 * Build a list of public {@link Reader} from a list of private {@link com.ralvavan.dp.reader.model.Reader}.
	 * 
	 * @param readers
	 * @return
	 */
	public static List<Reader> fromReaders(List<com.ralvavan.dp.reader.model.Reader> readers) {
		List<Reader> res = new ArrayList<Reader>();
		for (com.ralvavan.dp.reader.model.Reader reader : readers) {
			res.add(fromReader(reader));
		}
		return res;
	}

	/**
	 * Get the reader id from the engine.
	 * 
	 * @param engine
	 * @return
	 */
	@NonNull
	/* package */static String getEngineReaderID(ReaderView engine) {
		return engine.getReaderId();
	}

	/**
	 * Get the readable reader ordered with the public {@link Reader} orientation.
	 * 
	 * @param readerOrientation
	 * @return
	 */
	private static int getOrientation(String readerOrientation) {
		// "V" gives 1, "H" gives 2, and any other string gives 3. A null string throws
		// NullPointerException in a switch.
		switch (readerOrientation) {
		case "V":
			return 1;
		case "H":
			return 2;
		default:// horizontal and vertical
			return 3;
		}
	}

	/**
	 * Get the readable reader ordered with the public {@link Reader} type.
	 * 
	 * @param readerType
	 * @return
	 */
	public static int getReaderType(String readerType) {
		// Public codes are 0 for Pdf, 1 for Mag and 2 for ReflowNextgen. Every other type,
		// ReflowHTML included, becomes 0.
		ReaderType type = Constants.ReaderType.getReaderType(readerType);

		if (type.equals(ReaderType.ReaderTypeReflowNextgen)) {
			return 2;
		} else if (type.equals(ReaderType.ReaderTypePdf)) {
			return 0;
		} else if (type.equals(ReaderType.ReaderTypeMag)) {
			return 1;
		}
		return 0; // Default is PDF...
	}

	/**
	 * Get the readable reader ordered with the public {@link Reader} type.
	 * 
	 * @param readerTypePublic
	 * @return
	 */
	public static List<ReaderType> getReaderTypes(int readerTypePublic) {
		// Inverse of getReaderType, giving at most one type. Code 0 gives back only Pdf, so
		// readers that only defaulted to 0 are not matched by it.
		List<ReaderType> res = new ArrayList<ReaderType>();
		ReaderType type = null;
		if (readerTypePublic == 2) {
			type = Constants.ReaderType.ReaderTypeReflowNextgen;
		} else if (readerTypePublic == 0) {
			type = Constants.ReaderType.ReaderTypePdf;
		} else if (readerTypePublic == 1) {
			type = Constants.ReaderType.ReaderTypeMag;
		}
		if (type == null) {
			// No type found.
			return res;
		}
		res.add(type);
		return res;
	}

	/**
	 * Is in currently in reflow state.
	 * 
	 * @return isInReflow true if the reader is in reflow mode.
	 */
	/* package */static boolean isInReflow(ReaderActivity readerActivity) {
		// True only for ReflowNextgen. A ReflowHTML reader maps to 0, so it gives false here.
		return getReaderType(readerActivity.getCurrentReader().getType()) == 2;
	}
}
