/*
 * Checks the speech path through GameMisc: audio goes to the recognizer in chunks and the engine
 * gets an answer, empty or cancelled input gets the error code, and parseIatResult builds text
 * from recognizer JSON.
 */
package com.lanrinex.sgzclient.Misc;

import static org.junit.Assert.assertEquals;

import com.lanrinex.sgzclient.ClientTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class SpeechTest extends ClientTestBase {

    private static List<String> written() {
        return ShadowLog.getLogsForTag("SpeechRecognizer").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    @Test
    public void pcmIsWrittenInChunksAndAnswered() {
        launch();
        GameMisc.SpeechOperation(GameMisc.C2J_SPEECH_START);
        GameMisc.SpeechOperation(new byte[3000]);
        awaitEngine("SendMessage2CPP(201, )");
        // 3000 bytes go out as 1280 + 1280 + 440, so each chunk is at most 1280 bytes; 201 reaches
        // the engine afterwards.
        assertEquals(List.of("writeAudio(1280)", "writeAudio(1280)", "writeAudio(440)"), written());
    }

    @Test
    public void noAudioOrACancelAnswersAnError() {
        launch();
        GameMisc.SpeechOperation(GameMisc.C2J_SPEECH_START);
        GameMisc.SpeechOperation(new byte[0]);
        // With no bytes, the engine gets 202 instead of 201.
        awaitEngine("SendMessage2CPP(202, )");

        ShadowLog.clear();
        GameMisc.SpeechOperation(GameMisc.C2J_SPEECH_CANCEL);
        // After a cancel, the audio is not written at all and the engine gets only the one 202.
        GameMisc.SpeechOperation(new byte[3000]);
        assertEquals(List.of("SendMessage2CPP(202, )"), engine());
        assertEquals(List.of(), written());
    }

    @Test
    public void resultKeepsTheFirstWordOfEachSegment() {
        // Only the first candidate of each segment is kept, an empty segment adds nothing, and
        // JSON that cannot be parsed gives an empty string.
        assertEquals("你好", SteamSpeech.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"你\"},{\"w\":\"泥\"}]},{\"cw\":[{\"w\":\"好\"}]}]}"));
        assertEquals("你", SteamSpeech.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"你\"}]},{\"cw\":[]}]}"));
        assertEquals("", SteamSpeech.parseIatResult("{"));
    }
}
