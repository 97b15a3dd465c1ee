/*
 * Runs a TCP server that streams endless random text lines to one client at a time. randomString
 * builds a line of numbers and arithmetic symbols around '>', '=' and '<', then cuts it into
 * pieces. main writes each piece plus a newline, pausing 0 to 2.5 seconds between writes. A failed
 * write closes that client and the server waits for the next.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

public class Server {
    private static ArrayList<String> randomString() {
        StringBuffer stringBuffer = new StringBuffer();
        Random random = new Random();
        boolean isNumberTerm = random.nextBoolean();
        // Gives 2 to 4 numbers before '=', so the loop below adds 1 to 3 number-symbol groups.
        int termCount = random.nextInt(3) + 2;
        char[] operations = {'+', '-', '*', '/'};

        stringBuffer.append(random.nextInt(100));
        stringBuffer.append('>');
        for (int i = 1; i < termCount; i++) {
            stringBuffer.append(random.nextInt(100));
            stringBuffer.append(operations[random.nextInt(operations.length)]);
            // With isNumberTerm set, each group gets a second symbol, and '=' is followed by a
            // symbol and a digit.
            if (isNumberTerm) {
                stringBuffer.append(operations[random.nextInt(operations.length)]);
            }
        }
        stringBuffer.append(random.nextInt(100));
        stringBuffer.append('=');
        if (isNumberTerm) {
            stringBuffer.append(operations[random.nextInt(operations.length)]);
            stringBuffer.append(random.nextInt(10));
        }
        stringBuffer.append('<');
        stringBuffer.append(random.nextInt(10000));
        String resultString = stringBuffer.toString();

        // Split the generated line into chunks of random length
        ArrayList<Integer> randLengths = new ArrayList<>();
        int resultLength = resultString.length();
        while (resultLength > 0) {
            // Each piece is at most half the remaining length and at least 1. With 20 left, the
            // draw 1..20 halves to 0..10 and 0 becomes 1, so the lengths sum exactly to the line
            // length and the loop ends at zero.
            int rand = (random.nextInt(resultLength) + 1) / 2 ;
            if (rand == 0)
                rand = 1;
            randLengths.add(rand);
            resultLength -= rand;
        }

        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < randLengths.size(); i ++) {
            strings.add(resultString.substring(0, randLengths.get(i)));
            resultString = resultString.substring(randLengths.get(i));
        }

        return strings;
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) return;

        int port = Integer.parseInt(args[0]);
        Random random = new Random();

        try (ServerSocket serverSocket = new ServerSocket(port)) {
            System.out.println("Server is listening on port " + port);

            while (true) {
                // The inner loop keeps this client until a write fails, so clients are served one
                // at a time.
                Socket clientSocket = serverSocket.accept();
                System.out.println("New client connected. Data transmission begins.");
                OutputStream out = clientSocket.getOutputStream();

                while (true) {
                    try {
                        ArrayList<String> strings = randomString();
                        for (int i = 0; i < strings.size(); i++) {
                            out.write(strings.get(i).getBytes());
                            out.write('\n');
                            // nextInt(6) * 500 gives a pause of 0, 500, ... or 2500 ms.
                            Thread.sleep(random.nextInt(6) * 500);
                        }
                    } catch (IOException e) {
                        System.out.println("Disconnected. Data transmission stops.");
                        clientSocket.close();
                        // Breaking out returns to accept for a new client.
                        break;
                    }
                    Thread.sleep(random.nextInt(6) * 500);
                }
            }
        } catch (IOException e) {
            System.out.println("Server exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
