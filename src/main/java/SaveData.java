/*
 * Keeps a one-byte data record in the RMS store "star_v1". The constructor loads it, creating the
 * record and setting firstRun when the store is empty, and save writes the array back to the same
 * record. Any store failure is swallowed, leaving data as its initial single zero byte. getByte
 * and setByte mask indexes to 16 bits, reads past the array give 0, and writes land only at index
 * 0.
 */
import javax.microedition.rms.RecordStore;

public class SaveData {
	private byte						data[];
	private int							recordId; // always 1
	public boolean						firstRun;

	public SaveData() {
		data = new byte[1];
		recordId = 1;
		firstRun = false;
		load();
	}

	
	public void save() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore( "star_v1", true );
		} catch ( Exception e ) {
		}
		if ( rs == null ) {
			return;
		}
		try {
			rs.setRecord( recordId, data, 0, data.length );
		} catch ( Exception e ) {
		}
		try {
			if ( rs != null ) {
				rs.closeRecordStore();
			}
		} catch ( Exception e ) {
		}
		rs = null;
	}

	private void load() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore( "star_v1", true );
		} catch ( Exception e ) {
		}
		if ( rs == null ) {
			return;
		}
		try {
			if ( rs.getNumRecords() == 0 ) {
				// first run
				firstRun = true;
				data = null;
				data = new byte[ 1 ];
				// RMS numbers records from 1, so this first record gets id 1 and matches recordId.
				rs.addRecord( data, 0, 1 );
			} else {
				data = null;
				data = rs.getRecord( recordId );
				firstRun = false;
			}
		} catch ( Exception e ) {
		}
		try {
			if ( rs != null ) {
				rs.closeRecordStore();
			}
		} catch ( Exception e ) {
		}
		rs = null;
	}

	
	public int toUnsigned16( int value ) {
		return ( value & 0xFFFF );
	}


	public byte getByte( int index ) {
		// Index -1 masks to 65535, beyond the array, so it reads as 0.
		int offset = toUnsigned16( index );
		if ( offset < data.length ) {
			return data[ offset ];
		} else {
			return 0;
		}
	}


	public void setByte( byte value, int index ) {
		int offset = toUnsigned16( index );
		// Only offset 0 is written, matching the one-byte array.
		if ( offset < 1 ) {
			data[ offset ] = value;
		}
	}
}
