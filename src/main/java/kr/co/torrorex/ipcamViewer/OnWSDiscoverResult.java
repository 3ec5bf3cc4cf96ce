/*
 * Callback that hands a list of ipCAM_Obj entries to its implementer.
 */
package kr.co.torrorex.ipcamViewer;

import java.util.ArrayList;

interface OnWSDiscoverResult {
    public void onDiscoveredResult( ArrayList<ipCAM_Obj> list );
}
