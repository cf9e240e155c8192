package com.google.firebase.n;

import android.content.Context;

import com.google.firebase.components.q;
import com.google.firebase.components.w;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runtime Heart beat provider. */
public class d_2 implements f_2 {

  private static final ThreadFactory b = c_2.a();
  private com.google.firebase.o.b_2<g_2> a;

  d_2(Context context, Set<e_2> arbitraryHeartBeatProviders) {
    this(
        new w(com.google.firebase.n.a_2.b(context)),
        arbitraryHeartBeatProviders,
        new ThreadPoolExecutor(
            0, /* corePoolSize */
            1, /* maximumPoolSize */
            30, /* keepAliveTime */
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            b));
  }

  d_2(
      com.google.firebase.o.b_2<g_2> heartBeatStorage,
      Set<e_2> arbitraryHeartBeatProviders,
      Executor executor) {
    this.a = heartBeatStorage;
  }


  public static com.google.firebase.components.d_2<f_2> b() {
    com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(f_2.class);
    builder.b(q.i(Context.class));
    builder.b(q.j(e_2.class));
    builder.e(b_2.b());
    return builder.d();
  }

  @Override
  public f_2.a_2 a(String sdkName) {
    long now = System.currentTimeMillis();
    boolean shouldSetSdkBeat = a.a().d(sdkName, now);
    boolean shouldSetGlobalBeat = a.a().c(now);
    if (shouldSetSdkBeat && shouldSetGlobalBeat) return f_2.a_2.COMBINED;
    if (shouldSetGlobalBeat) return f_2.a_2.GLOBAL;
    if (shouldSetSdkBeat) return f_2.a_2.SDK;
    return f_2.a_2.NONE;
  }
}
