// Stand-in for the Facebook SDK's GraphResponse: the Graph API cannot be reached here.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }
}
