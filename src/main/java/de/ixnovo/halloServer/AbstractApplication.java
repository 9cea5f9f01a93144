package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.halloServer.messages.DtaApplID;

import java.util.Properties;

/**
 * An application module de.ixnovo.&lt;applID&gt;.Application, loaded by name by the dispatchers.
 * The dispatchers read the application ID in front of the request, then call execute with the
 * rest.
 */
public abstract class AbstractApplication {

    /** prepares the application (database, parameters) */
    public abstract void init(Properties properties) throws Exception;

    /** frees everything init took */
    public abstract void destroy();

    /**
     * Answers a request.
     *
     * @param input  the request, positioned after the application ID
     * @param output receives the response
     */
    public abstract void execute(B2ByteBuffer input, B2ByteBuffer output);

    /** the message prefix of an error response with this return code and text */
    public abstract B2DataGroupItem createErrorMessagePrefix(String returnCode, String errorMessage);

    /**
     * Answers a request of the socket dispatcher: the buffer holds the request as a client writes
     * it (application ID, then the message), compressed when compress is true.
     * An error becomes the response made by createErrorMessagePrefix with return code 99.
     *
     * @return the response, compressed when compress is true
     */
    public B2ByteBuffer request(B2ByteBuffer data, boolean compress) {
        B2ByteBuffer output = new B2ByteBuffer();
        try {
            B2ByteBuffer input = compress ? B2Utils.decompress(data) : data;
            new DtaApplID().liesDich(input);
            execute(input, output);
        } catch (Throwable t) {
            B2Protocol.getInstance().printError(t);
            output = new B2ByteBuffer();
            createErrorMessagePrefix("99", String.valueOf(B2Utils.getCause(t).getMessage())).schreibDich(output);
        }
        return compress ? B2Utils.compress(output) : output;
    }
}
