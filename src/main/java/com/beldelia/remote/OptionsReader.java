/*
 * Loads operation names from sr_api_ops into Data.ops on a background thread started by the
 * constructor. It reads once at start, then again whenever an hour has elapsed, checking every ten
 * minutes. Names are only ever added, and a failed read is logged and retried on a later pass.
 */
package com.beldelia.remote;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;

public class OptionsReader extends Thread implements Disposable {

    private volatile boolean exit = false;
    private Remote manager;
    private Time timeReadOps;

    public OptionsReader(Remote manager) {
        super("BeldeLiaRemote-OptionsReader");
        timeReadOps = new Time();
        this.manager = manager;
        start();
    }

    @Override
    public void run() {
        readOps();
        while (!exit) {
            if (timeReadOps.elapsed(1000 * 60 * 60)) {
                readOps();
            }
            Utils.sleep(1000 * 60 * 10);
        }
    }

    private boolean readOps() {

        try {

            GenericTable ts = manager.database.getData("select op from sr_api_ops");
            while (ts.next()) {
                String name = ts.getString("op");
                // putIfAbsent keeps an entry that is already present, and every value stored is
                // true.
                Data.ops.putIfAbsent(name, true);
            }

        } catch (Exception e) {
            Debugger.error(Utils.exception(e));
            return false;
        }
        return true;
    }

    @Override
    public void dispose() {
        exit = true;
    }

}
