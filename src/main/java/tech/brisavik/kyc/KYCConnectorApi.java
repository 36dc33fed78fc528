package tech.brisavik.kyc;

import ef.f_2;
import ef.j_2;
import ef.l_2;
import ef.o_2;
import ef.q_2;
import ef.s_2;
import ef.t_2;

import java.util.HashMap;
import java.util.List;

import xd.z_2;

interface KYCConnectorApi {
    /**
     * Paths are relative to the service base URL and need no session.
     */
    @o_2("create_session")
    cf.b_2<KYCResponse> createSession(@ef.a_2 KYCRequest.SessionRequest sessionRequest);

    /**
     * The only endpoint marked l_2 and sending a q_2 list of files alongside the args map.
     */
    @l_2
    @o_2("{session_id}/upload_source")
    cf.b_2<KYCResponse> uploadSource(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args, @q_2 List<z_2.c_2> files);

    @f_2("{session_id}/get_pckey")
    cf.b_2<KYCResponse> getPCKey(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("{session_id}/get_session_status")
    cf.b_2<KYCResponse> getSessionStatus(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("{session_id}/get_status_history")
    cf.b_2<KYCResponse> getStatusHistory(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("verifiers/esia/start_validation")
    cf.b_2<KYCResponse> startValidationViaESIA(@t_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("verifiers/astral_platform/start_validation")
    cf.b_2<KYCResponse> startValidationViaKalugaAstral(@t_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("verifiers/sberid/start_validation")
    cf.b_2<KYCResponse> startValidationViaSberID(@t_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("verifiers/fns/start_validation")
    cf.b_2<KYCResponse> startValidationViaFNS(@t_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("{session_id}/get_ocr_results")
    cf.b_2<KYCResponse> getOCRResults(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    /**
     * Both the session id and the decision are substituted into the path.
     */
    @o_2("{session_id}/user_ocr_decision/{decision}")
    cf.b_2<KYCResponse> handleOCRResults(
            @s_2("session_id") String session_id,
            @s_2("decision") String decision,
            @j_2 HashMap<String, String> args);

    @f_2("{session_id}/get_required_sources")
    cf.b_2<KYCResponse> getRequiredSources(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("{session_id}/verification_declined")
    cf.b_2<KYCResponse> declineSession(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("{session_id}/get_verifiers")
    cf.b_2<KYCResponse> getVerifiers(@s_2("session_id") String session_id, @j_2 HashMap<String, String> args);

    @f_2("{session_id}/get_challenge")
    cf.b_2<KYCResponse> getChallenge(@s_2("session_id") String session_id);
}
