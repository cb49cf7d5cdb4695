/*
 * Starts a Spring context that reads example.properties, imports KafKaConsumerConfig and registers
 * PrintListener, whose annotated method prints each received result as JSON.
 */
package com.velmeto.example;

import com.alibaba.fastjson.JSON;
import com.velmeto.anno.KCMessageListener;
import com.velmeto.anno.KafKaConsumerConfig;
import com.velmeto.entity.CommonResult;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

/**
 * @Description 示例: 打印 example.topic 上收到的每条 canal 消息
 */

@Configuration
@PropertySource("classpath:example.properties")
@Import(KafKaConsumerConfig.class)
public class ExampleApplication {

    public static void main(String[] args) {
        // Passing both classes to the constructor registers and refreshes the context in one step.
        new AnnotationConfigApplicationContext(ExampleApplication.class, PrintListener.class);
    }

    @Component
    public static class PrintListener {

        /**
         * A fixed group id, unlike the test listener's, so every run joins the same consumer
         * group.
         */
        @KCMessageListener(topicId = "${example.topic}", groupId = "example")
        public void onMessage(CommonResult commonResult) {
            System.out.println(JSON.toJSONString(commonResult));
        }
    }
}
