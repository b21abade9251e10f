package upm.smsplatform.mobius.stubs;

/**
 * Starts the SMSC, GPT and shortener stand-ins together and runs until killed.
 * Arguments: [smscPort [gptPort [shortenerPort]]], defaults 2775, 8090 and 8091.
 */
public class StandIns {
    public static void main(String[] args) throws Exception {
        int smscPort = args.length > 0 ? Integer.parseInt(args[0]) : 2775;
        int gptPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        int shortenerPort = args.length > 2 ? Integer.parseInt(args[2]) : 8091;

        SmscStandIn smsc = new SmscStandIn(smscPort);
        GptStandIn gpt = new GptStandIn(gptPort);
        ShortenerStandIn shortener = new ShortenerStandIn(shortenerPort);
        smsc.start();
        gpt.start();
        shortener.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            shortener.stop();
            gpt.stop();
            smsc.stop();
        }));
        System.out.printf("Stand-ins running: SMSC on %d, GPT on %d, shortener on %d.%n", smscPort, gptPort, shortenerPort);

        // Waits until the JVM is killed; the hook then stops the stand-ins.
        Thread.currentThread().join();
    }
}
