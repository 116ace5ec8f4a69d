/*
 * Runs the first Request's execute() off the main thread and hands back its Response.
 */
package re.notifica.api;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Request, Long, Response> {

    @Override
    protected Response doInBackground(Request... arguments) {
        // Execute the request
        return arguments[0].execute();
    }

}
