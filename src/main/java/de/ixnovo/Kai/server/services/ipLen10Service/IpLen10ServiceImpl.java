/*
 * Routes compressed request buffers to application objects chosen by an ID at the head of each
 * request. converse decompresses the request and reads a DtaApplID from it. It then finds or
 * lazily creates and initialises the matching AbstractApplication under a class-wide lock. That
 * application handles the request and writes its reply into a fresh buffer, which is compressed
 * and returned. reset destroys and drops every cached application under the same lock, so the next
 * converse call builds a new one.
 */
package de.ixnovo.Kai.server.services.ipLen10Service;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.messages.DtaApplID;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class IpLen10ServiceImpl extends AbstractKaiServiceImpl implements IpLen10Service {
    /**
     * Caches initialised applications by the untrimmed ID string; it is only read or changed while
     * the class lock is held.
     */
    private Map applicationTable = new HashMap();

    @Override
    public B2ByteBuffer converse(B2ByteBuffer compressedB2ByteBuffer) throws ServiceException {

        B2ByteBuffer in;
        B2ByteBuffer out;
        B2ByteBuffer result;
        AbstractApplication instance;
        DtaApplID appId;


        in = B2Utils.decompress(compressedB2ByteBuffer);
        out = new B2ByteBuffer();


        appId = new DtaApplID();
        // The ID is read before execute, which receives the same buffer after this read.
        appId.liesDich(in);

        try {
            // The Class object is the lock, so all instances of this service share it; only lookup
            // and creation are serialized, while execute runs outside the lock.
            synchronized(this.getClass()) {
                instance = (AbstractApplication) applicationTable.get(appId.applID.toString());
                if (instance == null) {
                    // The class name uses the trimmed ID while the table key keeps any padding, so
                    // "X " loads de.ixnovo.X.Application.
                    instance = (AbstractApplication) Class
                            .forName("de.ixnovo." + appId.applID.toString().trim() + ".Application")
                            .getDeclaredConstructor()
                            .newInstance();

                    Properties props = B2Parameter.getInstance().getProperties();
                    // Non-null database config values are copied with a "Kai_" prefix, e.g. key
                    // url becomes Kai_url; null values are skipped because Properties rejects
                    // them.
                    for(Map.Entry config: (Set<Map.Entry>) getSqlBean().getDbConfig().entrySet()) {
                        if(config.getValue() != null) {
                            props.setProperty("Kai_" + (String) config.getKey(), (String) config.getValue());
                        }
                    }
                    props.put("serviceProvider", serviceProvider);
                    instance.init(props);
                    // The instance is cached only after init returns, so a failed construction or
                    // init stores nothing and the next call tries again.
                    applicationTable.put(appId.applID.toString(), instance);
                }
            }
            instance.execute(in, out);
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        result = B2Utils.compress(out);
        return result;
    }

    @Override
    public void reset() {
        // Uses the same lock as converse, so no application is created while the table is being
        // emptied.
        synchronized(this.getClass()) {
            for(AbstractApplication app: ((Collection<AbstractApplication>)applicationTable.values())) {
                app.destroy();
            }
            applicationTable.clear();
        }
    }
}
