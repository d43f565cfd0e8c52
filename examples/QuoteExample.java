// Example: requests one freight quote with the settings from the SORS_* environment variables.
//
// Run after `mvn -B verify`:
//   java -cp "target/classes:$(cat target/classpath.txt)" examples/QuoteExample.java \
//       <origin zip> <destination zip> <pieces,weight,length,width,height>...

import llc.sors.sdk.api.ApiException;
import llc.sors.sdk.api.SorsClient;
import llc.sors.sdk.model.HandlingUnit;
import llc.sors.sdk.model.QuoteRequest;
import llc.sors.sdk.model.QuoteResponse;

public class QuoteExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: QuoteExample <origin zip> <destination zip> <pieces,weight,length,width,height>...");
            System.exit(2);
        }
        QuoteRequest request = QuoteRequest.basic(args[0], args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] f = args[i].split(",");
            request.addHandlingUnit(new HandlingUnit(Integer.parseInt(f[0]), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])));
        }

        int exitCode = 0;
        // Settings come from SORS_CLIENT_ID/SORS_CLIENT_SECRET or SORS_BOOTSTRAP_KEY, SORS_SCOPE,
        // SORS_TOKEN_URL and SORS_API_BASE_URL (or SORS_ENV).
        try (SorsClient client = SorsClient.newBuilder().build()) {
            QuoteResponse quote = client.quotes().createQuote(request);
            System.out.println("Quote ID:     " + quote.getQuoteId());
            System.out.println("Total pieces: " + quote.getTotalPieces());
            System.out.println("Total weight: " + quote.getTotalWeight() + " lb");
            System.out.println("Total cube:   " + quote.getTotalCube() + " cu ft");
            System.out.println("Rate:         " + quote.getRateAsDouble());
        } catch (ApiException e) {
            System.err.println("API error: HTTP " + e.getHttpStatus() + " " + e.getCode() + ": " + e.getMessage()
                    + " (request id " + e.getRequestId() + ")");
            exitCode = 1;
        }
        System.exit(exitCode);
    }
}
