package com.solsario.sequelink.ssp;

import com.solsario.sequelink.ctxt.Context;
import com.solsario.sequelink.util.UnSyncVector;
import com.solsario.sequelink.variables.StreamVariable;
import com.solsario.sequelink.variables.Variable;

import java.io.IOException;
import java.sql.SQLException;

/**
 * One call of a chain. Its request is the call number, the reference of its context, then its
 * fields; its reply holds the call's fields, none when the call failed (sspError 2).
 */

public abstract class
CodecChainedPacket
{

int sspCall;
int sspError;
/**
 * The constructor sets neither stream. Both must be assigned before decode or encode runs.
 */
SspInputStream sis;
SspOutputStream sos;
final Context context;


CodecChainedPacket(int sspCall, Context context)
{
    this.sspCall = sspCall;
    this.context = context;
}


public void
decode() throws IOException, SQLException
{
    // Any nonzero sspError skips the fields, so a failed call's reply is read as empty.
    if (sspError == 0) {
        decodeFields();
    }
}


void
decodeFields() throws IOException, SQLException
{
}


public void
encode() throws IOException, SQLException
{
    // The call number comes first, then the context's reference, then the call's own fields.
    // Subclasses only add to encodeFields.
    sos.writeSSPUInt32(sspCall);
    sos.writeSSPFullInt32(context.reference);
    encodeFields();
}


void
encodeFields() throws IOException, SQLException
{
}


/**
 * Reads a value written as an Indicator then the value; a stream variable reads both itself.
 */
final void
readValue(Variable v) throws IOException, SQLException
{
    if (v.isStreamVariable()) {
        ((StreamVariable) v).getFromStream(sis);
    } else if (sis.readSSPIndicator() == -1) {
        v.setNull();
    } else {
        v.readFromStream(sis);
    }
    // This runs after every read, null included. CodecUpdate picks the variables to send by isSet.
    v.clearSet();
}


final void
readOutputValues(UnSyncVector output) throws IOException, SQLException
{
    // A null output list reads nothing.
    for (int i = 0; output != null && i < output.size(); i++) {
        readValue((Variable) output.elementAt(i));
    }
}


/**
 * Input values (position, sspType, Indicator, value unless null), then output definitions
 * (position, sspType).
 */
final void
writeParameters(UnSyncVector input, UnSyncVector output) throws IOException
{
    // A null list is sent as count 0. The output definitions carry no values.
    int count = (input == null) ? 0 : input.size();
    sos.writeSSPFullInt32(count);
    for (int i = 0; i < count; i++) {
        Variable v = (Variable) input.elementAt(i);
        sos.writeSSPFullInt32(v.getPosition());
        sos.writeSSPFullInt32(v.getSspType());
        writeValue(v);
    }
    count = (output == null) ? 0 : output.size();
    sos.writeSSPFullInt32(count);
    for (int i = 0; i < count; i++) {
        Variable v = (Variable) output.elementAt(i);
        sos.writeSSPFullInt32(v.getPosition());
        sos.writeSSPFullInt32(v.getSspType());
    }
}


final void
writeValue(Variable v) throws IOException
{
    // Indicator -1 means null and no value follows. Indicator 0 is followed by the value.
    sos.writeSSPIndicator(v.isNull() ? -1 : 0);
    if (!v.isNull()) {
        v.writeToStream(sos);
    }
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
